/*
 * Holds the single CANTIDAD value from a Gson response as a String, so callers must parse any
 * number themselves.
 */
package com.lorranex.android.olymposoft.model;

import com.google.gson.annotations.SerializedName;

public class PuestoAccesoCantidad {

    @SerializedName("CANTIDAD")
    String cantidad;

    public String getCantidad() {
        return cantidad;
    }

    public void setCantidad(String cantidad) {
        this.cantidad = cantidad;
    }
}
