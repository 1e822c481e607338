/*
 * Holds one notification setting row parsed by Gson. Through OlympoSoftModel, it can also be
 * written with Java serialization.
 */
package com.lorranex.android.olymposoft.model;

import com.google.gson.annotations.SerializedName;

public class NotificationSetting extends OlympoSoftModel {

    /**
     * These are three int constants with the values 1 to 3; nothing in this class compares them
     * with the fields.
     */
    public final static int RECIBIR_RECLAMOS = 3;
    public final static int RECIBIR_INGRESOS = 2;
    public final static int PERMITIR_NOTIFICACIONES = 1;

    /**
     * The three int fields stay 0 when their key is missing from the JSON, while recibe stays
     * null.
     */
    @SerializedName("NRA_ID")
    int codigo;
    @SerializedName("RES_CODIGO")
    int residente;
    @SerializedName("TNO_CODIGO")
    int notificacion;
    @SerializedName("NRA_VALOR")
    String recibe;

    public int getCodigo() {
        return codigo;
    }

    public void setCodigo(int codigo) {
        this.codigo = codigo;
    }

    public int getResidente() {
        return residente;
    }

    public void setResidente(int residente) {
        this.residente = residente;
    }

    public int getNotificacion() {
        return notificacion;
    }

    public void setNotificacion(int notificacion) {
        this.notificacion = notificacion;
    }

    public String getRecibe() {
        return recibe;
    }

    public void setRecibe(String recibe) {
        this.recibe = recibe;
    }

}
