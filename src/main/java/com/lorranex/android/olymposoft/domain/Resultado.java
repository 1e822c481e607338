/*
 * Plain Gson target with public fields and getters. The annotated names match the reply keys,
 * values stay raw text, and a key missing from the reply leaves its field null.
 */
package com.lorranex.android.olymposoft.domain;

import com.google.gson.annotations.SerializedName;

/**
 * Gson reply of the server's actions. estado is "ok" or "error", log carries the server message
 * that callers compare literally, and retorno the payload text of each call.
 */
public class Resultado {
    @SerializedName("estado")
    public String estado;
    @SerializedName("log")
    public String log;
    @SerializedName("retorno")
    public String retorno;

    public String getEstado() {
        return estado;
    }

    public String getLog() {
        return log;
    }

    public String getRetorno() {
        return retorno;
    }
}
