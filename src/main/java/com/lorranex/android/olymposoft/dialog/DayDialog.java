/*
 * Two stateless helpers that each preset a platform picker from Calendar.getInstance() in the
 * device's default zone, show it at once and return nothing.
 */
package com.lorranex.android.olymposoft.dialog;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;

import java.util.Calendar;

/**
 * Opens the platform pickers on today and now. The picked value reaches only the given listener;
 * the month it gets is zero-based.
 */
public class DayDialog {

    public static void pickDate(Context context, DatePickerDialog.OnDateSetListener listener) {
        Calendar calendar = Calendar.getInstance();
        // Calendar also counts months from zero, so its month is passed without adjustment; a
        // listener that shows the month must add 1, so March arrives as 2.
        new DatePickerDialog(context, listener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    public static void pickHour(Context context, TimePickerDialog.OnTimeSetListener listener) {
        Calendar calendar = Calendar.getInstance();
        // true selects the 24-hour view, as the callers format the hour as HH:mm.
        new TimePickerDialog(context, listener, calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), true).show();
    }
}
