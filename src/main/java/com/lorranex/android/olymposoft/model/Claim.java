/*
 * Holds a claim record read from JSON, with a cached initials icon built from its description and
 * a date string converted from epoch milliseconds to day-month-year text. It also carries a
 * client-side isForDelete flag, read and set through its own accessors.
 */
package com.lorranex.android.olymposoft.model;

import android.graphics.drawable.Drawable;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorranex.android.olymposoft.util.OlympoSoftUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Claim {
    @SerializedName("RE_ID")
    String id;
    @SerializedName("MRE_CODIGO")
    String claimType;
    @SerializedName("MRE_DESCRI")
    String claimDescri;
    @SerializedName("RE_FECHA")
    String date;
    @SerializedName("ARE_CODIGO")
    String area;
    @SerializedName("ARE_DESCRI")
    String areaDescri;
    @SerializedName("RES_CODIGO")
    String res;
    @SerializedName("RE_OBSERVACION")
    String obs;
    /**
     * Transient and excluded by Expose, so Gson skips it; getIcon fills it on first use.
     */
    @Expose(serialize = false, deserialize = false)
    private transient TextDrawable drawable;
    /**
     * Has no SerializedName and is not transient, so Gson reads and writes it under the key
     * isForDelete; it defaults to false.
     */
    boolean isForDelete;

    public String getClaimDescri() {
        return claimDescri;
    }

    public void setClaimDescri(String claimDescri) {
        this.claimDescri = claimDescri;
    }

    public String getAreaDescri() {
        return areaDescri;
    }

    public void setAreaDescri(String areaDescri) {
        this.areaDescri = areaDescri;
    }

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

    public String getClaimType() {
        return claimType;
    }

    public void setClaimType(String claimType) {
        this.claimType = claimType;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getObs() {
        return obs;
    }

    public void setObs(String obs) {
        this.obs = obs;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getRes() {
        return res;
    }

    public void setRes(String res) {
        this.res = res;
    }

    /**
     * Builds the icon once, so the colour index counts only on the first call; a null claimDescri
     * throws before the try, while an empty description or a doubled space gives "--".
     */
    public Drawable getIcon(int index){
        if(drawable==null) {
            String initials="";
            String descripcion = this.claimDescri;
            // For example, "Ruido vecinos" gives "RV" and "Limpieza" gives "L".
            String [] letras = descripcion.split(" ");
            try {
                if (letras.length > 0)
                    initials = letras[0].charAt(0)+"";
                if (letras.length > 1)
                    initials += letras[1].charAt(0);
            }catch (Exception e){
                initials="--";
            }
            drawable = TextDrawable.builder()
                    .buildRound(initials.toUpperCase(), OlympoSoftUtil.getColorForIndex(index));
        }
        return drawable;
    }

    public String tranformUnixDate(){
        String dateTime = "";
        String datUnix = "";
        try {
            datUnix = getDate();
            // Skips six characters and parses the next 13 as epoch milliseconds, as in
            // "/Date(1234567890123)/"; any index or parse error falls back to the raw string.
            datUnix = datUnix.substring(6,19);
            long dateUnix = Long.parseLong(datUnix);
            Date date = new Date(dateUnix);

            // Keeps only the day with no time of day, at a fixed offset three hours behind GMT.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT-3"));
            dateTime = sdf.format(date);

        }catch (Exception e){
            dateTime = getDate();
        }
        return dateTime;
    }
}
