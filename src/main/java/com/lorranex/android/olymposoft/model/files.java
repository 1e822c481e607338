/*
 * Holds one document entry, a key and a name parsed by Gson, plus a local checkbox flag. It can be
 * written with Java serialization.
 */
package com.lorranex.android.olymposoft.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class files implements Serializable {



    @SerializedName("doc_clave")
    String doc_clave;


    @SerializedName("doc_nombre")
    String doc_nombre;

    /**
     * Starts false through its initializer. Gson also reads and writes it under the key checkbox,
     * because it is neither transient nor annotated.
     */
    private Boolean checkbox =false;


    public String getDoc_clave() {
        return doc_clave;
    }

    public void setDoc_clave(String doc_clave) {
        this.doc_clave = doc_clave;
    }

    public String getDoc_nombre() {
        return doc_nombre;
    }

    public void setDoc_nombre(String doc_nombre) {
        this.doc_nombre = doc_nombre;
    }

    public Boolean getCheckbox() {
        return checkbox;
    }

    public void setcheckbox(Boolean checkbox) {
        this.checkbox = checkbox;
    }

}
