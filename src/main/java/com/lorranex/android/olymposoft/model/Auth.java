/*
 * Mutable value object: Gson fills the annotated fields, setters change all of them but token, and
 * getIcon lazily builds and caches a lettered round drawable. isForDelete has no annotation, so
 * Gson reads and writes it under its own field name; it starts false.
 */
package com.lorranex.android.olymposoft.model;

import android.graphics.drawable.Drawable;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorranex.android.olymposoft.util.OlympoSoftUtil;

/**
 * An access authorization (ticket). token is the access code given to the person. It travels in
 * an Intent, so it extends OlympoSoftModel and the drawable is transient.
 */
public class Auth extends OlympoSoftModel {
    @SerializedName("id")
    String id;
    @SerializedName("personName")
    String personName;
    @SerializedName("date")
    String date;
    @SerializedName("time")
    String time;
    @SerializedName("reason")
    String reason;
    @SerializedName("token")
    String token;
    /**
     * After the object is rebuilt from an Intent this field is null again, so the next getIcon
     * call builds a fresh icon using that call's index.
     */
    @Expose(serialize = false, deserialize = false)
    private transient TextDrawable drawable;
    boolean isForDelete;

    public boolean isForDelete() {
        return isForDelete;
    }

    public void setForDelete(boolean forDelete) {
        isForDelete = forDelete;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getToken() {
        return token;
    }

    /**
     * Caches a round icon from the first letters of the first two words of personName. The index
     * sets the colour only on the first call. A missing name or empty words give "--".
     */
    public Drawable getIcon(int index) {
        // For example, "juan perez" splits into two words and gives "JP", and the one-word name
        // "Carlos" gives "C". A null name, or a leading space that makes the first word empty,
        // throws, and the catch turns that into "--".
        if (drawable == null) {
            String initials = "";
            try {
                String[] letras = personName.split(" ");
                if (letras.length > 0)
                    initials = letras[0].charAt(0) + "";
                if (letras.length > 1)
                    initials += letras[1].charAt(0);
            } catch (Exception e) {
                initials = "--";
            }
            drawable = TextDrawable.builder()
                    .buildRound(initials.toUpperCase(), OlympoSoftUtil.getColorForIndex(index));
        }
        return drawable;
    }
}
