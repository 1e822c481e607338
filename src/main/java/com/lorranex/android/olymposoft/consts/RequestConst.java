/*
 * Integer request codes from 6 to 16, each used once, so a result handler can tell them apart.
 * They are not declared in numeric order; for example, CREATE_AUTH is 6.
 */
package com.lorranex.android.olymposoft.consts;

public class RequestConst {

    public static final int SEARCH_PERSON = 7;
    public static final int SEARCH_CONTACT = 8;
    public static final int CREATE_AUTH = 6;
    public static final int SELECT_GUESTS = 9;
    public static final int CREATE_EVENT = 10;
    public static final int CREATE_CLAIM = 11;
    public static final int SELECT_RESERVATIONS = 12;
    public static final int CREATE_RESERVATION = 13;
    public static final int SELECT_INSTALLATIONS = 14;
    public static final int CREATE_COMMUNIQUE = 15;
    public static final int CREATE_CASES = 16;
}
