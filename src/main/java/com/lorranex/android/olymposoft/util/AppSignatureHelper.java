/*
 * getAppSignatures reads the package's signatures from PackageManager and runs each through hash,
 * collecting the non-null results; the Context given to the constructor is the only state. A
 * missing package gives an empty list, and a signature whose hash fails is left out, so the list
 * can be shorter than the number of signatures.
 */
package com.lorranex.android.olymposoft.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Computes the 11-character hashes the SMS Retriever expects at the end of the SMS: SHA-256 of
 * "<package> <signature>", its first 9 bytes in base64 without padding. Each hash is also logged,
 * so it can be read from the log and given to the server that sends the SMS.
 */
public class AppSignatureHelper {
    private static final String TAG = "AppSignatureHelper";
    private static final int NUM_HASHED_BYTES = 9;
    private static final int NUM_BASE64_CHAR = 11;

    private Context context;

    public AppSignatureHelper(Context context) {
        this.context = context;
    }

    public ArrayList<String> getAppSignatures() {
        ArrayList<String> appCodes = new ArrayList<>();
        try {
            String packageName = context.getPackageName();
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            if (signatures != null) {
                for (Signature signature : signatures) {
                    String hash = hash(packageName, signature.toCharsString());
                    if (hash != null) {
                        appCodes.add(hash);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "No se encontró el paquete para calcular el hash", e);
        }
        return appCodes;
    }

    private static String hash(String packageName, String signature) {
        String appInfo = packageName + " " + signature;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(appInfo.getBytes(StandardCharsets.UTF_8));
            // 9 bytes are 72 bits, which base64 writes as exactly 12 characters, so no padding
            // arises; the substring keeps the first 11.
            byte[] hashSignature = Arrays.copyOfRange(messageDigest.digest(), 0, NUM_HASHED_BYTES);
            // NO_WRAP keeps a line break out of the result.
            String base64Hash = Base64.encodeToString(hashSignature, Base64.NO_PADDING | Base64.NO_WRAP);
            base64Hash = base64Hash.substring(0, NUM_BASE64_CHAR);
            Log.d(TAG, "pkg: " + packageName + " -- hash: " + base64Hash);
            return base64Hash;
        } catch (Exception e) {
            Log.e(TAG, "No se pudo calcular el hash", e);
        }
        return null;
    }
}
