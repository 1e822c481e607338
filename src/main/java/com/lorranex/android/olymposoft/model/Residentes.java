/*
 * Holds one resident row parsed by Gson, with each field named exactly as its server key and kept
 * as a String.
 */
package com.lorranex.android.olymposoft.model;

import com.google.gson.annotations.SerializedName;

public class Residentes {


    /**
     * ACC_CODIGO uses the same key as Property, so a resident and a property record can be paired
     * by comparing those values. A key missing from the JSON leaves its field null.
     */
    @SerializedName("ACC_CODIGO")
   String ACC_CODIGO;
    @SerializedName("RES_CODIGO")
   String RES_CODIGO;
    @SerializedName("RES_NOMBRE")
   String RES_NOMBRE;
    @SerializedName("RES_DNI")
   String RES_DNI;


    public String getRES_CODIGO() {
        return RES_CODIGO;
    }

    public void setRES_CODIGO(String RES_CODIGO) {
        this.RES_CODIGO = RES_CODIGO;
    }

    public String getACC_CODIGO() {
        return ACC_CODIGO;
    }

    public void setACC_CODIGO(String ACC_CODIGO) {
        this.ACC_CODIGO = ACC_CODIGO;
    }

    public String getRES_NOMBRE() {
        return RES_NOMBRE;
    }

    public void setRES_NOMBRE(String RES_NOMBRE) {
        this.RES_NOMBRE = RES_NOMBRE;
    }

    public String getRES_DNI() {
        return RES_DNI;
    }

    public void setRES_DNI(String RES_DNI) {
        this.RES_DNI = RES_DNI;
    }


}
