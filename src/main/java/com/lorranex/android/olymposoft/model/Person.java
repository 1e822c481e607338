/*
 * Gson model of a person with the text fields dni, name and email and a boolean selected. A reply
 * without the selected key leaves it false.
 */
package com.lorranex.android.olymposoft.model;

import com.google.gson.annotations.SerializedName;

/**
 * A person that can be authorized. selected is local list state and starts false. It travels in
 * an Intent, so it extends OlympoSoftModel.
 */
public class Person extends OlympoSoftModel {
    @SerializedName("dni")
    String dni;
    @SerializedName("name")
    String name;
    @SerializedName("email")
    String email;
    @SerializedName("selected")
    boolean selected;

    public String getDni() {
        return dni;
    }

    public void setDni(String dni) {
        this.dni = dni;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean getSelected() {
        return selected;
    }

    /**
     * Because selected carries a SerializedName, the flag is also written out whenever the object
     * is serialized.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
