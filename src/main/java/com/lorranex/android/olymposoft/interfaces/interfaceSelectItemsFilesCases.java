/*
 * Three no-argument callbacks, photoGalery, documentGalery and camare, for the implementer to
 * handle.
 */
package com.lorranex.android.olymposoft.interfaces;

public interface interfaceSelectItemsFilesCases {
    void photoGalery();
    void documentGalery();
    void camare();
}
