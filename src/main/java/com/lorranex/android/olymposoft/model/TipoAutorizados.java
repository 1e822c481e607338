/*
 * Holds one authorized-person type, a code and a description, either parsed by Gson or built
 * through the constructor. It can also turn a list of these types into a list of their
 * descriptions.
 */
package com.lorranex.android.olymposoft.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TipoAutorizados {

    @SerializedName("TAU_CODIGO")
    String TAU_CODIGO;
    @SerializedName("TAU_DESCRI")
    String TAU_DESCRI;

    public TipoAutorizados(String TAU_CODIGO, String TAU_DESCRI) {
        this.TAU_CODIGO = TAU_CODIGO;
        this.TAU_DESCRI = TAU_DESCRI;
    }


    public String getTAU_CODIGO() {
        return TAU_CODIGO;
    }

    public void setTAU_CODIGO(String TAU_CODIGO) {
        this.TAU_CODIGO = TAU_CODIGO;
    }

    public String getTAU_DESCRI() {
        return TAU_DESCRI;
    }

    public void setTAU_DESCRI(String TAU_DESCRI) {
        this.TAU_DESCRI = TAU_DESCRI;
    }

    /**
     * Returns a new list with one entry per input element, in input order and with nulls included,
     * so index i of the result matches element i of the input. An empty input gives an empty list.
     */
    public static ArrayList<String> getDescricionTipoAutorizado(List<TipoAutorizados> tiposAutorizados) {
        ArrayList<String> descriptions = new ArrayList<String>();
        for (int i=0; i<tiposAutorizados.size(); i++){
            descriptions.add(tiposAutorizados.get(i).getTAU_DESCRI());
        }
        return descriptions;
    }
}
