/*
 * Holds a case record read from JSON and adds three derived views of it: a round icon of initials
 * from the subject, a label for the state code, and the creation timestamp as local date-time
 * text. The icon is built once per object and kept in a transient field, so it is rebuilt after
 * the object passes through Java serialisation or Gson.
 */
package com.lorranex.android.olymposoft.model;

import android.graphics.drawable.Drawable;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorranex.android.olymposoft.util.OlympoSoftUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Cases implements Serializable {
    @SerializedName("CAS_CODIGO")
    String CAS_CODIGO;
    @SerializedName("CAS_ASUNTO")
    String CAS_ASUNTO;
    @SerializedName("CAS_DESCRI")
    String CAS_DESCRI;
    @SerializedName("CAS_ESTADO")
    String CAS_ESTADO;
    @SerializedName("CAS_FECALTA")
    String CAS_FECALTA;
    @SerializedName("CLC_TIPO") //Tipo de caso
    String CLC_TIPO;
    @SerializedName("CL_NOMBRE")
    String CL_NOMBRE;
    /**
     * Excluded from Gson by the Expose flags and from Serializable by transient, so it is null
     * after deserialisation until getIcon rebuilds it.
     */
    @Expose(serialize = false, deserialize = false)
    private transient TextDrawable drawable;

    public String getCAS_CODIGO() {
        return CAS_CODIGO;
    }

    public void setCAS_CODIGO(String CAS_CODIGO) {
        this.CAS_CODIGO = CAS_CODIGO;
    }

    public String getCAS_ESTADO() {
        return CAS_ESTADO;
    }

    public void setCAS_ESTADO(String CAS_ESTADO) {
        this.CAS_ESTADO = CAS_ESTADO;
    }

    public String getCAS_FECALTA() {
        return CAS_FECALTA;
    }

    public void setCAS_FECALTA(String CAS_FECALTA) {
        this.CAS_FECALTA = CAS_FECALTA;
    }

    public String getCAS_ASUNTO() {
        return CAS_ASUNTO;
    }

    public void setCAS_ASUNTO(String CAS_ASUNTO) {
        this.CAS_ASUNTO = CAS_ASUNTO;
    }

    public String getCLC_TIPO() {
        return CLC_TIPO;
    }

    public void setCLC_TIPO(String CLC_TIPO) {
        this.CLC_TIPO = CLC_TIPO;
    }

    public String getCAS_DESCRI() { return CAS_DESCRI; }

    public void setCAS_DESCRI(String CAS_DESCRI) { this.CAS_DESCRI = CAS_DESCRI; }

    public String getCL_NOMBRE() { return CL_NOMBRE; }

    public void setCL_NOMBRE(String CL_NOMBRE) { this.CL_NOMBRE = CL_NOMBRE; }

    /**
     * Builds the icon once and caches it, so the colour index counts only on the first call; later
     * calls return the same drawable whatever index they pass.
     */
    public Drawable getIcon(int index){
        if(drawable==null) {
            String initials="";
            String asunto = this.CAS_ASUNTO;
            // split runs outside the try, so a null CAS_ASUNTO throws NullPointerException instead
            // of giving "--".
            String [] letras = asunto.split(" ");
            try {
                // For example, "pago pendiente" gives "pp", upper-cased to "PP", and "Reclamo"
                // gives "R"; an empty subject or a doubled space makes charAt fail and the
                // initials become "--".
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

    /**
     * An unknown code gives an empty label, and a null code throws, because switching on a null
     * String raises NullPointerException.
     */
    public String getState(){
        String estado = "";
        switch (getCAS_ESTADO()){
            case "A":
                estado = "Activo";
                break;
            case "T":
                estado = "Terminados";
                break;
            case "0":
                estado = "Todos";
                break;
        }
        return estado;
    }

    public String tranformUnixDate(){
        String dateTime = "";
        String datUnix = "";
        try {
            datUnix = getCAS_FECALTA();
            // Skips a six-character prefix and takes the next 13 characters, so
            // "/Date(1234567890123)/" yields 1234567890123 milliseconds; shorter or non-numeric
            // input lands in the catch.
            datUnix = datUnix.substring(6,19);
            long dateUnix = Long.parseLong(datUnix);
            Date date = new Date(dateUnix);

            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
            // Uses a fixed offset three hours behind GMT with no daylight-saving rule, shown as
            // day-month-year with 24-hour time.
            sdf.setTimeZone(TimeZone.getTimeZone("GMT-3"));
            dateTime = sdf.format(date);

        }catch (Exception e){
            // On any failure the raw CAS_FECALTA string is returned unchanged, which is null when
            // the field is null.
            dateTime = getCAS_FECALTA();
        }
        return dateTime;
    }
}
