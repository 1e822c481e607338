/*
 * Stand-in for com.google.firebase.storage.UploadTask (firebase-storage is not served here).
 * Written from CreateCasesActivity, its only caller. The bytes are copied on a background thread into
 * the object's file, replacing a same-named one. The outcome is handed to the served
 * play-services-tasks Task, which tells the listeners on the main thread.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UploadTask {

    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();

    static UploadTask start(final File target, final InputStream stream) {
        final UploadTask task = new UploadTask();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = stream) {
                    if (in == null) {
                        throw new IOException("No se pudo leer el archivo a subir");
                    }
                    target.getParentFile().mkdirs();
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    task.source.setResult(new TaskSnapshot(Uri.fromFile(target)));
                } catch (IOException e) {
                    task.source.setException(e);
                }
            }
        }, "UploadTask");
        worker.setDaemon(true);
        worker.start();
        return task;
    }

    public Task<TaskSnapshot> addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        // The SDK returns the UploadTask itself, as a StorageTask, for chaining; here the plain
        // play-services Task comes back.
        return source.getTask().addOnSuccessListener(listener);
    }

    public Task<TaskSnapshot> addOnFailureListener(OnFailureListener listener) {
        return source.getTask().addOnFailureListener(listener);
    }

    /** What a finished upload reports. */
    public static class TaskSnapshot {
        private final Uri uploadSessionUri;

        TaskSnapshot(Uri uploadSessionUri) {
            this.uploadSessionUri = uploadSessionUri;
        }

        /** The local file the object was stored in (file:// Uri). */
        public Uri getUploadSessionUri() {
            return uploadSessionUri;
        }
    }
}
