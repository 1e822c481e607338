/*
 * Gson target with package-private fields read through getters. Each key is the annotation string,
 * so nighborhoodName must keep that exact spelling to be filled, and any absent key leaves its
 * field null.
 */
package com.lorranex.android.olymposoft.domain;

import com.google.gson.annotations.SerializedName;

/**
 * Gson reply of the token calls. urlVersion is the base URL (for example http://host:port) that
 * later calls use.
 */
public class TokenResult {
    @SerializedName("resultado")
    Resultado resultado;
    @SerializedName("token")
    String token;
    @SerializedName("urlVersion")
    String urlVersion;
    @SerializedName("nighborhoodName")
    String nighborhoodName;

    public Resultado getResultado() {
        return resultado;
    }

    public String getToken() {
        return token;
    }

    public String getUrlVersion() {
        return urlVersion;
    }

    public String getNighborhoodName() {
        return nighborhoodName;
    }
}
