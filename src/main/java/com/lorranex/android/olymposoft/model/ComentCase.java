/*
 * Holds one comment on a case, read from JSON by Gson and Serializable, so instances can be put in
 * a Bundle. tranformUnixDate turns the CASH_FECHA timestamp string into day-month-year text.
 * CASH_HORA is a separate field and plays no part in that conversion.
 */
package com.lorranex.android.olymposoft.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ComentCase implements Serializable {
    @SerializedName("CASH_TIPO")
    String CASH_TIPO;
    /**
     * Uses the same CAS_CODIGO key as the Cases model, so a comment can be matched to its case.
     */
    @SerializedName("CAS_CODIGO")
    String CAS_CODIGO;
    @SerializedName("CASH_FECHA")
    String CASH_FECHA;
    @SerializedName("CASH_HORA")
    String CASH_HORA;
    @SerializedName("CASH_DESCRI")
    String CASH_DESCRI;
    @SerializedName("EM_CODIGO")
    String EM_CODIGO;
    /**
     * Kept as the raw server string; nothing here interprets its value.
     */
    @SerializedName("CASH_PUBLICO")
    String CASH_PUBLICO;
    @SerializedName("LE_CODIGO")
    String LE_CODIGO;
    @SerializedName("LE_NOMBRE")
    String LE_NOMBRE;

    public String getCAS_CODIGO() {
        return CAS_CODIGO;
    }

    public void setCAS_CODIGO(String CAS_CODIGO) {
        this.CAS_CODIGO = CAS_CODIGO;
    }

    public String getCASH_FECHA() {
        return CASH_FECHA;
    }

    public void setCASH_FECHA(String CASH_FECHA) {
        this.CASH_FECHA = CASH_FECHA;
    }

    public String getCASH_HORA() {
        return CASH_HORA;
    }

    public void setCASH_HORA(String CASH_HORA) {
        this.CASH_HORA = CASH_HORA;
    }

    public String getLE_CODIGO() {
        return LE_CODIGO;
    }

    public void setLE_CODIGO(String LE_CODIGO) {
        this.LE_CODIGO = LE_CODIGO;
    }

    public String getCASH_TIPO() {
        return CASH_TIPO;
    }

    public void setCASH_TIPO(String CASH_TIPO) {
        this.CASH_TIPO = CASH_TIPO;
    }

    public String getCASH_DESCRI() {
        return CASH_DESCRI;
    }

    public void setCASH_DESCRI(String CASH_DESCRI) {
        this.CASH_DESCRI = CASH_DESCRI;
    }

    public String getEM_CODIGO() {
        return EM_CODIGO;
    }

    public void setEM_CODIGO(String EM_CODIGO) {
        this.EM_CODIGO = EM_CODIGO;
    }

    public String getCASH_PUBLICO() {
        return CASH_PUBLICO;
    }

    public void setCASH_PUBLICO(String CASH_PUBLICO) {
        this.CASH_PUBLICO = CASH_PUBLICO;
    }

    public String getLE_NOMBRE() {
        return LE_NOMBRE;
    }

    public void setLE_NOMBRE(String LE_NOMBRE) {
        this.LE_NOMBRE = LE_NOMBRE;
    }

    public String tranformUnixDate(){
        String dateTime = "";
        String datUnix = "";
        try {
            datUnix = getCASH_FECHA();
            // Expects a six-character prefix before 13 digits of epoch milliseconds, as in
            // "/Date(1234567890123)/"; a shorter string throws StringIndexOutOfBoundsException,
            // which the catch below handles.
            datUnix = datUnix.substring(6,19);
            long dateUnix = Long.parseLong(datUnix);
            Date date = new Date(dateUnix);

            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            // Uses a fixed GMT-3 offset and keeps only the date, so comments from the same day
            // format identically.
            sdf.setTimeZone(TimeZone.getTimeZone("GMT-3"));
            dateTime = sdf.format(date);

        }catch (Exception e){
            // The fallback returns CASH_FECHA untouched, including when it is null.
            dateTime = getCASH_FECHA();
        }
        return dateTime;
    }
}
