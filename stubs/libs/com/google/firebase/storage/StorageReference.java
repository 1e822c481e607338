/*
 * Stand-in for com.google.firebase.storage.StorageReference (firebase-storage is not served here).
 * Written from CreateCasesActivity, its only caller: a path inside a bucket; putStream writes the
 * bytes to the bucket's local folder (see FirebaseStorage) under that path, replacing an object of
 * the same path.
 */
package com.google.firebase.storage;

import java.io.File;
import java.io.InputStream;

public class StorageReference {

    private final FirebaseStorage storage;
    /** Path without leading or trailing "/", "" for the root. */
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        // An empty or all-slash pathString gives back this same path here; the real child rejects
        // an empty path with IllegalArgumentException.
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (joined.length() > 0) {
                joined.append('/');
            }
            joined.append(segment);
        }
        return new StorageReference(storage, joined.toString());
    }

    public String getName() {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }

    public String getPath() {
        return "/" + path;
    }

    public UploadTask putStream(InputStream stream) {
        return UploadTask.start(new File(storage.getBucketDir(), path), stream);
    }
}
