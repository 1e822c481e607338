/*
 * Gson maps ARE_CODIGO to id and ARE_DESCRI to descri, both kept as text; an absent column leaves
 * its field null.
 */
package com.lorranex.android.olymposoft.model;

import com.google.gson.annotations.SerializedName;

/**
 * Row of the AREAS table. The keys are the same columns that Claim reads from its rows.
 */
public class Area {
    @SerializedName("ARE_CODIGO")
    String id;
    @SerializedName("ARE_DESCRI")
    String descri;

    public String getId() {
        return id;
    }

    public String getDescri() {
        return descri;
    }
}
