package com.lorranex.android.olymposoft.interfaces;

/**
 * acept receives the state code and the from and to dates; cancele carries nothing.
 */
public interface interfaceCases {
    void acept(String state, String fechaDesde, String fechaHasta);
    void cancele();
}
