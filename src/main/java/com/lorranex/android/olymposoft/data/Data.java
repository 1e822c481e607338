/*
 * Static key-value store over one private SharedPreferences file, opened on first use from the
 * application context and reused afterwards. Typed save and get pairs each bind one private key,
 * while get, getBoolean, save and saveBoolean accept any key, so a caller passing the same string
 * as a named key reads or overwrites that value. Every write uses apply, which updates the
 * in-memory copy at once and writes to disk in the background, so a get right after a save sees
 * the new value. Missing keys return a default chosen per method.
 */
package com.lorranex.android.olymposoft.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorranex.android.olymposoft.application.OlympoSoftApplication;

//Save and access to run time data that persists
public class Data {

    private static final String ACCOUNT = "account";
    private static final String LOGIN_MODE = "loginMode";
    private static final String TOKEN = "token";
    private static final String LOGED_IN = "logedIn";
    private static final String TOKEN_FCM = "tokenFCM";
    private static final String PASSWORD = "password";
    private static final String DOCUMENT = "document";
    private static final String RESIDENT_ID = "residentId";
    private static final String RESIDENT_NAME = "residentName";
    private static final String PROPERTY = "property";
    private static final String STATUS_TOKEN_FCM = "statusTokenFcm";
    private static final String NEIGHBORHOOD_NAME = "neighborhoodName";
    private static final String APPACCESORAPIDO = "APPACCESORAPIDO";
    /**
     * Used as a preference key, not as the address itself: getUrlVersion looks up the string
     * stored under this name and falls back to a fixed address when none was saved.
     */
    private static final String URL_VERSION = "http://www.aikon247.net:8082";
    /**
     * Stays null until the first getSharedPreference call, then holds the opened preferences.
     */
    private static SharedPreferences sharedPreference = null;
    //SharedPreference: Used to save in the application context (OlympoSoft) information that is necessary between views and when closing them.

    private static SharedPreferences getSharedPreference() {
        // The file is opened only on the first call; every later call returns the same instance.
        if (sharedPreference == null)
            sharedPreference = OlympoSoftApplication.getAppContext().getSharedPreferences("com.lorranex.android.olymposoft", Context.MODE_PRIVATE);
        return sharedPreference;
    }

    public static String get(String key) {
        // Returns null for a missing key, whereas getBoolean below returns false.
        return getSharedPreference().getString(key, null);
    }

    public static Boolean getBoolean(String key) {
        return getSharedPreference().getBoolean(key, false);
    }

    public static void save(String key, String data) {
        getSharedPreference().edit().putString(key, data).apply();
    }

    public static void saveBoolean(String key, Boolean data) {
        getSharedPreference().edit().putBoolean(key, data).apply();
    }

    public static int getLoginMode() {
        // Returns 0 when nothing was saved, which matches OlympoSoftConst.NOT_LOGGED.
        return getSharedPreference().getInt(LOGIN_MODE, 0);
    }

    public static void saveLoginMode(int loginMode) {
        getSharedPreference().edit().putInt(LOGIN_MODE, loginMode).apply();
    }

    public static String getToken() {
        return getSharedPreference().getString(TOKEN, null);
    }

    public static void saveToken(String token) {
        getSharedPreference().edit().putString(TOKEN, token).apply();
    }

    public static String getAccesoRapido() {
        // Returns "N" when never set, so callers compare against a letter rather than null.
        return getSharedPreference().getString(APPACCESORAPIDO, "N");
    }

    public static void setAccesoRapido(String acceso) {
        getSharedPreference().edit().putString(APPACCESORAPIDO, acceso).apply();
    }

    public static String getUrlVersion() {
        return getSharedPreference().getString(URL_VERSION, "http://www.server.example:8082");
    }

    public static void saveUrlVersion(String url) {
        getSharedPreference().edit().putString(URL_VERSION, url).apply();
    }

    public static String getFCMToken() {
        return getSharedPreference().getString(TOKEN_FCM, null);
    }

    public static void saveFCMToken(String token) {
        getSharedPreference().edit().putString(TOKEN_FCM, token).apply();
    }

    public static String getPassword() {
        return getSharedPreference().getString(PASSWORD, null);
    }

    // The token refresh sends the password again, so it is kept as typed; the manifest keeps these
    // preferences out of backups.
    public static void savePassword(String password) {
        getSharedPreference().edit().putString(PASSWORD, password).apply();
    }

    public static void saveDocument(String document) {
        getSharedPreference().edit().putString(DOCUMENT, document).apply();
    }

    public static String getDocument() {
        return getSharedPreference().getString(DOCUMENT, null);
    }

    public static void saveLogedIn(boolean logedIn) {
        getSharedPreference().edit().putBoolean(LOGED_IN, logedIn).apply();
    }

    public static boolean getLogedIn() {
        // Returns false until the first saveLogedIn call.
        return getSharedPreference().getBoolean(LOGED_IN, false);
    }

    public static void saveAccount(int account) {
        getSharedPreference().edit().putInt(ACCOUNT, account).apply();
    }

    public static int getAccount() {
        // Returns 0 when no account was saved.
        return getSharedPreference().getInt(ACCOUNT, 0);
    }

    public static void saveResident(String residentId) {
        getSharedPreference().edit().putString(RESIDENT_ID, residentId).apply();
    }

    public static String getResidentName() {
        return getSharedPreference().getString(RESIDENT_NAME, null);
    }

    public static void saveResidentName(String residentName) {
        getSharedPreference().edit().putString(RESIDENT_NAME, residentName).apply();
    }

    public static String getNeighborhoodName() {
        return getSharedPreference().getString(NEIGHBORHOOD_NAME, null);
    }

    public static void saveNeighborhoodName(String neighborhoodName) {
        getSharedPreference().edit().putString(NEIGHBORHOOD_NAME, neighborhoodName).apply();
    }


    public static String getResident() {
        // Reads the value written by saveResident, since both use RESIDENT_ID.
        return getSharedPreference().getString(RESIDENT_ID, null);
    }

    public static void saveProperty(String property) {
        getSharedPreference().edit().putString(PROPERTY, property).apply();
    }

    public static String getProperty() {
        return getSharedPreference().getString(PROPERTY, null);
    }

    public static void setStatusTokenFcm(String status) {
        getSharedPreference().edit().putString(STATUS_TOKEN_FCM, status).apply();
    }

    public static String getStatusTokenFcm() {
        // Returns "error" when nothing was saved, the same text as Const.ERROR.
        return getSharedPreference().getString(STATUS_TOKEN_FCM, "error");
    }
}
