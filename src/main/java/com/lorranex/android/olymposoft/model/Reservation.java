/*
 * Holds one reservation parsed by Gson, with every server value kept as a String. It adds a local
 * deletion flag and a cached round initials badge for list rows. The badge comes from the
 * installation name under the INS_NOMBRE key and lives in a transient field that Gson skips, while
 * isForDelete is an ordinary field.
 */
package com.lorranex.android.olymposoft.model;

import android.graphics.drawable.Drawable;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorranex.android.olymposoft.util.OlympoSoftUtil;

public class Reservation {
    @SerializedName("INSR_ID")
    String id;
    @SerializedName("INS_ID")
    String reservationInst;
    @SerializedName("INS_DESCRI")
    String reservationDescri;
    @SerializedName("INSR_FECHA")
    String reservatioDate;
    @SerializedName("INSR_DURACION")
    String reservationDurat;
    @SerializedName("INS_NOMBRE")
    String nameInstalation;
    /**
     * The capitalized field name Idstate has no effect on parsing: the Estado key in the
     * annotation decides which JSON value lands here. Likewise, EstadoDescripcion fills nameState.
     */
    @SerializedName("Estado")
    String Idstate;
    @SerializedName("EstadoDescripcion")
    String nameState;
    @SerializedName("INS_COSTO")
    String cost;
    @SerializedName("descripcion")
    String obserReserv;

    /**
     * With no annotation, Gson binds this field to the key isForDelete. It starts false and, since
     * it is not transient, Gson also writes it out when the object is serialized.
     */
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

    public String getReservationInst() {
        return reservationInst;
    }

    public void setReservationInst(String reservationInst) {
        this.reservationInst = reservationInst;
    }

    public String getReservationDescri() {
        return reservationDescri;
    }

    public void setReservationDescri(String reservationDescri) {
        this.reservationDescri = reservationDescri;
    }

    public String getReservatioDate() {
        return reservatioDate;
    }

    public void setReservatioDate(String reservatioDate) {
        this.reservatioDate = reservatioDate;
    }

    public String getReservationDurat() {
        return reservationDurat;
    }

    public void setReservationDurat(String reservationDurat) {
        this.reservationDurat = reservationDurat;
    }

    public String getNameInstalation() {
        return nameInstalation;
    }

    public void setNameInstalation(String nameInstalation) {
        this.nameInstalation = nameInstalation;
    }

    public String getIdstate() {
        return Idstate;
    }

    public void setIdstate(String idstate) {
        this.Idstate = idstate;
    }

    public String getNameState() {
        return nameState;
    }

    public void setNameState(String nameState) {
        this.nameState = nameState;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getObserReserv() {
        return obserReserv;
    }

    public void setObserReserv(String obserReserv) {
        this.obserReserv = obserReserv;
    }

    @Expose(serialize = false, deserialize = false)
    private transient TextDrawable drawable;

    /**
     * Splits nameInstalation on single spaces and joins the upper-cased first letters of up to two
     * words, so "Cancha de tenis" gives "CD". An empty word, from an empty name or extra spaces,
     * makes charAt throw and yields "--". nameInstalation must be non-null, because split runs
     * before the try. The badge is built once, so the color of the first position passed stays.
     */
    public Drawable getIcon(int position){
        if(drawable== null) {
            String[] descripcion = nameInstalation.split(" ");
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
