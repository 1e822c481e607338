/*
 * Holds one property record parsed by Gson, with each field bound to an upper-case server key and
 * kept as a String.
 */
package com.lorranex.android.olymposoft.model;

import com.google.gson.annotations.SerializedName;

public class Property {

    /**
     * Field names differ from their keys, as with property for ACC_CODIGO and portion for
     * ACC_LOTE, so match server data by the annotation rather than the field name. A key missing
     * from the JSON leaves its field null.
     */
    @SerializedName("ACC_CODIGO")
    String property;
    @SerializedName("CL_NOMBRE")
    String personName;
    @SerializedName("ACC_DESCRI")
    String description;
    @SerializedName("ACC_MANZANA")
    String block;
    @SerializedName("ACC_LOTE")
    String portion;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBlock() {
        return block;
    }

    public void setBlock(String block) {
        this.block = block;
    }

    public String getPortion() {
        return portion;
    }

    public void setPortion(String portion) {
        this.portion = portion;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }
}
