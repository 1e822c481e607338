/*
 * Stand-in for com.google.firebase.storage.UploadTask (firebase-storage is not served here).
 * Written from CreateCasesActivity, its only caller. The bytes are copied on a background thread to
 * a temporary file beside the target, which is then renamed onto the object's file (so a finished
 * object is always whole and a same-named one is replaced). The outcome goes to the listeners on the
 * main thread; a listener added after the outcome is still told, also on the main thread.
 * Listeners are the served play-services-tasks types.
 */
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class UploadTask {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final StorageReference reference;
    // Touched on the main thread only.
    private final List<OnSuccessListener<? super TaskSnapshot>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean done;
    private TaskSnapshot snapshot;
    private Exception failure;

    private UploadTask(StorageReference reference) {
        this.reference = reference;
    }

    static UploadTask start(StorageReference reference, final InputStream stream) {
        final UploadTask task = new UploadTask(reference);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                TaskSnapshot result = null;
                Exception error = null;
                try {
                    result = task.store(stream);
                } catch (Exception e) {
                    error = e;
                }
                final TaskSnapshot r = result;
                final Exception err = error;
                task.main.post(new Runnable() {
                    @Override
                    public void run() {
                        task.finish(r, err);
                    }
                });
            }
        }, "UploadTask");
        worker.setDaemon(true);
        worker.start();
        return task;
    }

    private TaskSnapshot store(InputStream stream) throws IOException {
        if (stream == null) {
            throw new IOException("No se pudo leer el archivo a subir");
        }
        try {
            String path = reference.getRelativePath();
            if (path.isEmpty()) {
                throw new IOException("Falta el nombre del archivo");
            }
            for (String segment : path.split("/")) {
                if (segment.equals(".") || segment.equals("..")) {
                    throw new IOException("Ruta no valida: " + path);
                }
            }
            File target = reference.getFile();
            File dir = target.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("No se pudo crear la carpeta " + dir);
            }
            File part = File.createTempFile("." + target.getName() + ".", ".part", dir);
            try (OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = stream.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                part.delete();
                throw e;
            }
            if (!part.renameTo(target)) {
                part.delete();
                throw new IOException("No se pudo guardar " + target);
            }
            return new TaskSnapshot(Uri.fromFile(target));
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void finish(TaskSnapshot result, Exception error) {
        done = true;
        snapshot = result;
        failure = error != null && error.getMessage() == null
                ? new IOException("Error al subir el archivo: " + error, error) : error;
        for (OnSuccessListener<? super TaskSnapshot> l : successListeners) {
            tellSuccess(l);
        }
        for (OnFailureListener l : failureListeners) {
            tellFailure(l);
        }
    }

    private void tellSuccess(OnSuccessListener<? super TaskSnapshot> l) {
        if (failure == null) {
            l.onSuccess(snapshot);
        }
    }

    private void tellFailure(OnFailureListener l) {
        if (failure != null) {
            l.onFailure(failure);
        }
    }

    public UploadTask addOnSuccessListener(final OnSuccessListener<? super TaskSnapshot> listener) {
        onMain(new Runnable() {
            @Override
            public void run() {
                if (done) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            tellSuccess(listener);
                        }
                    });
                } else {
                    successListeners.add(listener);
                }
            }
        });
        return this;
    }

    public UploadTask addOnFailureListener(final OnFailureListener listener) {
        onMain(new Runnable() {
            @Override
            public void run() {
                if (done) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            tellFailure(listener);
                        }
                    });
                } else {
                    failureListeners.add(listener);
                }
            }
        });
        return this;
    }

    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            main.post(r);
        }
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
