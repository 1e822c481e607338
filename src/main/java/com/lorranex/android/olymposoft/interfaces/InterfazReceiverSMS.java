/*
 * A single callback, getPass, that gives the implementer a message string.
 */
package com.lorranex.android.olymposoft.interfaces;

public interface InterfazReceiverSMS {
    void getPass(String message);
}
