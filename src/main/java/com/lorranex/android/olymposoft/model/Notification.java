/*
 * Read-only Gson model of one notification. The text fields are returned raw, getFormatedDate
 * turns the /Date(ms)/ form into dd-MM-yyyy, and getIcon caches a lettered icon from the title.
 * The transient drawable is null again whenever the object is rebuilt from an Intent, so the icon
 * is built anew there.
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

/**
 * A notification of the resident. notType is one of "L", "E", "I", "RN", "RA", "RE", "RR" or
 * null; for "L" the detail is a ";"-separated call record. It travels in an Intent, so it extends
 * OlympoSoftModel and the drawable is transient.
 */
public class Notification extends OlympoSoftModel {
    @SerializedName("notType")
    String notType;
    @SerializedName("title")
    String title;
    @SerializedName("detail")
    String detail;
    @SerializedName("date")
    String date;
    @SerializedName("hora")
    String hora;
    @Expose(serialize = false, deserialize = false)
    private transient TextDrawable drawable;

    public String getNotType() {
        return notType;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public String getHora() {
        return hora;
    }

    /**
     * A "/Date(ms)/" value is shown as dd-MM-yyyy in the same GMT-3 zone as the other models.
     * Any other value is returned unchanged.
     */
    public String getFormatedDate() {
        String dateTime;
        try {
            // Characters 6 to 18 follow "/Date(", so "/Date(1600000000000)/" yields 1600000000000
            // ms. A value shorter than 19 characters, non-digits in that range or a null date
            // throw, and the catch returns date unchanged.
            long dateUnix = Long.parseLong(date.substring(6, 19));
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            // The offset is fixed, so the day shown does not depend on the device's zone.
            sdf.setTimeZone(TimeZone.getTimeZone("GMT-3"));
            dateTime = sdf.format(new Date(dateUnix));
        } catch (Exception e) {
            dateTime = date;
        }
        return dateTime;
    }

    /**
     * Caches a round icon from the first letters of the first two words of the title. The index
     * sets the colour only on the first call. A missing title or empty words give "--".
     */
    public Drawable getIcon(int index) {
        // A title such as "nueva visita" gives "NV", and a one-word title gives one letter.
        if (drawable == null) {
            String initials = "";
            try {
                String[] letras = title.split(" ");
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
