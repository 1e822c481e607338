/*
 * Read-only Gson row with three text fields. A caller that needs the account as a number must
 * parse id, and a reply without one of the keys leaves that field null.
 */
package com.lorranex.android.olymposoft.model;

import com.google.gson.annotations.SerializedName;

/**
 * Row of CUENTAS_APP_RESIDENTES: a neighborhood account. id is the account number as text and
 * version the base URL (http://host:port) of that account's server.
 */
public class Country {
    @SerializedName("id")
    String id;
    @SerializedName("name")
    String name;
    @SerializedName("version")
    String version;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
