package com.lorranex.android.olymposoft.interfaces;

/**
 * Delivers the chosen date range, type index, resident index and entry/exit flags.
 */
public interface InterfaceFilterAuthMovimient {
    void isFilter(String dateFrom, String dateTo, int typeIndex, int residentIndex, boolean entry, boolean exit);
}
