/*
 * Stand-in for com.google.firebase.storage.FirebaseStorage (firebase-storage is not served here and
 * no cloud bucket can be reached). Written from CreateCasesActivity, its only caller. Each bucket is a
 * real local folder: <java.io.tmpdir>/firebase-storage/<bucket>/ (on a phone java.io.tmpdir is the
 * app's cache dir). getInstance() uses the bucket name "default".
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private final String bucket;

    private FirebaseStorage(String bucket) {
        this.bucket = bucket;
    }

    public static FirebaseStorage getInstance() {
        return new FirebaseStorage("default");
    }

    /** Takes "gs://<bucket>/" (or a bare bucket name). */
    public static FirebaseStorage getInstance(String url) {
        String name = url.trim();
        if (name.startsWith("gs://")) {
            name = name.substring("gs://".length());
        }
        while (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        return new FirebaseStorage(name);
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    File getBucketDir() {
        return new File(new File(System.getProperty("java.io.tmpdir"), "firebase-storage"), bucket);
    }
}
