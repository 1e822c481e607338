/*
 * T has to come from a fully typed declaration such as TablasResult<Area>, since Gson needs that
 * type to turn each data element into T; missing keys leave fields null.
 */
package com.lorranex.android.olymposoft.domain;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson reply of the table queries: the server's Resultado and the rows decoded as T.
 */
public class TablasResult<T> {
    @SerializedName("resultado")
    public Resultado resultado;
    @SerializedName("data")
    public List<T> data;

    public Resultado getResultado() {
        return resultado;
    }

    public List<T> getData() {
        return data;
    }
}
