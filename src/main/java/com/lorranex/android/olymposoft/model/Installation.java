/*
 * Holds one installation record parsed by Gson from upper-case server keys, with every field kept
 * as a String, including cost. It also builds a cached round initials badge for list display.
 * getIcon reads the name through getName and stores the badge in a transient field that Gson
 * skips.
 */
package com.lorranex.android.olymposoft.model;

import android.graphics.drawable.Drawable;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorranex.android.olymposoft.util.OlympoSoftUtil;

public class Installation {

    @SerializedName("INS_ID")
    String id;
    @SerializedName("INS_NOMBRE")
    String name;
    @SerializedName("INS_COSTO")
    String cost;
    @SerializedName("INS_DESCRI")
    String descrip;
    @SerializedName("INS_REGLAMENTO")
    String regul;
    @SerializedName("INS_SERVICIO")
    String service;
    @SerializedName("INS_HABMOROSO")
    String habMor;
    @SerializedName("INS_FOTO")
    String photo;
    @SerializedName("INS_FOTOB")
    String photoB;

    /**
     * Stays null until the first getIcon call. Once set, later calls return it unchanged, so the
     * color fixed by the first position passed is kept even if the item later sits at another
     * position.
     */
    @Expose(serialize = false, deserialize = false)
    private transient TextDrawable drawable;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getDescrip() {
        return descrip;
    }

    public void setDescrip(String descrip) {
        this.descrip = descrip;
    }

    public String getRegul() {
        return regul;
    }

    public void setRegul(String regul) {
        this.regul = regul;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getHabMor() {
        return habMor;
    }

    public void setHabMor(String habMor) {
        this.habMor = habMor;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getPhotoB() {
        return photoB;
    }

    public void setPhotoB(String photoB) {
        this.photoB = photoB;
    }

    /**
     * Takes the first character of each of the first two words of the name, split on single
     * spaces, and upper-cases them: "Sala de usos" gives "SD" and "Piscina" gives "P". An empty
     * piece, from an empty name or extra spaces, makes charAt throw, and the initials fall back to
     * "--". The name must be non-null, since split runs before the try.
     */
    public Drawable getIcon(int position){
        if(drawable== null) {
            String[] descripcion = getName().split(" ");
            String initials = "";
            try {

                if (descripcion.length > 0) {
                    initials += descripcion[0].charAt(0);
                }

                if (descripcion.length > 1) {
                    initials += descripcion[1].charAt(0);
                }
            } catch (Exception e) {
                initials = "--";
            }

            drawable = TextDrawable.builder().buildRound(initials.toUpperCase(),
                    OlympoSoftUtil.getColorForIndex(position));
        }

        return drawable;
    }
}
