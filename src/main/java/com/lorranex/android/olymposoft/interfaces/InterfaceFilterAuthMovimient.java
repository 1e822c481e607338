package com.lorranex.android.olymposoft.interfaces;

/**
 * Delivers the chosen date range, type, item and entry/exit flags.
 */
public interface InterfaceFilterAuthMovimient {
    void isFilter(String date_to, String date_from, int type, int item, boolean entry, boolean Exit);
}
