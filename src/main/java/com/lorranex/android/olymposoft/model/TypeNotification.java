/*
 * Holds one notification type parsed by Gson: a code under TNO_CODIGO, a description under
 * TNO_DESCRI and a label under TNO_LABEL, all kept as Strings.
 */
package com.lorranex.android.olymposoft.model;

import com.google.gson.annotations.SerializedName;

public class TypeNotification {
    @SerializedName("TNO_CODIGO")
    String idTypeNoti;
    @SerializedName("TNO_DESCRI")
    String descriTypeNoti;
    /**
     * The capitalized field name does not affect parsing, because the annotation fixes the
     * TNO_LABEL key.
     */
    @SerializedName("TNO_LABEL")
    String DescripActionNotification;

    public String getIdTypeNoti() {
        return idTypeNoti;
    }

    public void setIdTypeNoti(String idTypeNoti) {
        this.idTypeNoti = idTypeNoti;
    }

    public String getDescriTypeNoti() {
        return descriTypeNoti;
    }

    public void setDescriTypeNoti(String descriTypeNoti) {
        this.descriTypeNoti = descriTypeNoti;
    }

    public String getDescripActionNotification() {
        return DescripActionNotification;
    }

    public void setDescripActionNotification(String descripActionNotification) {
        DescripActionNotification = descripActionNotification;
    }
}
