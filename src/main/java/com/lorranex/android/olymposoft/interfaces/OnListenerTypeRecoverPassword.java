/*
 * A single callback that passes the chosen tipo string to the implementer.
 */
package com.lorranex.android.olymposoft.interfaces;

public interface OnListenerTypeRecoverPassword {
    void OnRbSelected(String tipo);
}
