package com.lorranex.android.olymposoft.interfaces;

/**
 * acept receives subject, description and reply text; cancele carries nothing.
 */
public interface interfaceCases {
    void acept(String asunto, String descripcion, String rbmRespuestaTXT);
    void cancele();
}
