/*
 * Holds one communique parsed by Gson, with each field bound to an upper-case server key and kept
 * as a String. It also builds a round initials badge for list rows. getIcon builds the badge on
 * its first call and caches it in a transient field, which Gson neither reads nor writes. Because
 * of the cache, the color chosen for the first position passed is kept on later calls.
 */
package com.lorranex.android.olymposoft.model;

import android.graphics.drawable.Drawable;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorranex.android.olymposoft.util.OlympoSoftUtil;

public class Communique {

    @SerializedName("COM_ID")
    String idCommu;
    @SerializedName("COM_DESCRIPCION")
    String descrCommu;
    @SerializedName("COM_FECHA")
    String dateCommu;
    @SerializedName("COM_HORA")
    String hourCommu;
    @SerializedName("COM_CONTENIDO")
    String contCommu;
    @SerializedName("DOC_CANT")
    String docCant;

    /**
     * imagen colocada en la lista
     */
    @Expose(serialize = false, deserialize = false)
    private transient TextDrawable drawable;

    public String getIdCommu() {
        return idCommu;
    }

    public void setIdCommu(String idCommu) {
        this.idCommu = idCommu;
    }

    public String getDescrCommu() {
        return descrCommu;
    }

    public void setDescrCommu(String descrCommu) {
        this.descrCommu = descrCommu;
    }

    public String getDateCommu() {
        return dateCommu;
    }

    public void setDateCommu(String dateCommu) {
        this.dateCommu = dateCommu;
    }

    public String getHourCommu() {
        return hourCommu;
    }

    public void setHourCommu(String hourCommu) {
        this.hourCommu = hourCommu;
    }

    public String getContCommu() {
        return contCommu;
    }

    public String getDocCant() {
        return docCant;
    }

    public void setDocCant(String docCant) {
        this.docCant = docCant;
    }

    public void setContCommu(String contCommu) {
        this.contCommu = contCommu;
    }

    /**
     * The initials are the first letters of the first two space-separated words of descrCommu,
     * upper-cased: "Corte de agua" gives "CD" and "aviso" gives "A". descrCommu must be non-null,
     * because split runs outside the try.
     */
    public Drawable getIcon(int position){
        if(drawable == null) {
            String[] descripcion = descrCommu.split(" ");
            String initials = "";
            try {

                if (descripcion.length > 0) {
                    initials += descripcion[0].charAt(0);
                }

                if (descripcion.length > 1) {
                    initials += descripcion[1].charAt(0);
                }
            } catch (Exception e) {
                // Reached when a split piece is empty, as with an empty description or a leading
                // or doubled space, because charAt(0) then throws.
                initials = "--";
            }

            drawable = TextDrawable.builder().buildRound(initials.toUpperCase(),
                    OlympoSoftUtil.getColorForIndex(position));
        }

        return drawable;
    }
}
