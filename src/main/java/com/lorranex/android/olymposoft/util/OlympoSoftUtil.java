/*
 * Reads values by position from a ';'-separated string of "key:value" entries, and picks one of
 * nine color resources in a repeating cycle, resolving it through the application context.
 */
package com.lorranex.android.olymposoft.util;

import android.os.Build;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.application.OlympoSoftApplication;

public class OlympoSoftUtil {
    static final int[] colors = {
            R.color.colorPeople7, R.color.colorPeople2, R.color.colorPeople3,
            R.color.colorPeople4, R.color.colorPeople5, R.color.colorPeople6,
            R.color.colorPeople1, R.color.colorPeople8, R.color.colorPeople9
    };

    public static String getResidente(String data) {
        return valueAtIndex(data, 0);
    }

    public static String getCliente(String data) {
        return valueAtIndex(data, 1);
    }

    // data holds "key:value" entries separated by ';'; returns the value of the entry at index
    public static String valueAtIndex(String data, int index) {
        String[] parts = data.split(";");
        // Without a ':' the whole entry comes back, since indexOf gives -1; an index past the last
        // entry throws. "a:1;b:2" at index 1 gives "2".
        return parts[index].substring(parts[index].indexOf(':') + 1);
    }

    /**
     * The index wraps modulo 9, so 10 gives colors[1], which is colorPeople2; a negative index
     * throws.
     */
    public static int getColorForIndex(int index) {
        //noinspection deprecation
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                OlympoSoftApplication.getAppContext().getColor(colors[index % colors.length]) :
                OlympoSoftApplication.getAppContext().getResources().getColor(colors[index % colors.length]);
    }

    public static String getAccount(String data) {
        return valueAtIndex(data, 2);
    }
}
