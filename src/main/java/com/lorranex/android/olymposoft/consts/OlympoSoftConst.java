/*
 * Login states; Data.getLoginMode returns 0, which is NOT_LOGGED, when nothing was saved.
 */
package com.lorranex.android.olymposoft.consts;

public class OlympoSoftConst {

    public static final int NOT_LOGGED = 0;
    public static final int QR_LOGGED = 1;
    public static final int MANUAL_LOGGED = 2;
}
