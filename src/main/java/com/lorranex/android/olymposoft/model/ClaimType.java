/*
 * Gson maps MRE_CODIGO to id and MRE_DESCRI to descri, both kept as text; an absent column leaves
 * its field null.
 */
package com.lorranex.android.olymposoft.model;

import com.google.gson.annotations.SerializedName;

/**
 * Row of the MOTIVOS_RECLAMOS table. The keys are the same columns that Claim reads from its rows.
 */
public class ClaimType {
    @SerializedName("MRE_CODIGO")
    String id;
    @SerializedName("MRE_DESCRI")
    String descri;

    public String getId() {
        return id;
    }

    public String getDescri() {
        return descri;
    }
}
