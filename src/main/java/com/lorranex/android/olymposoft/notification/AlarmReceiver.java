/*
 * Opens the gate-call confirmation screen when the alarm set by
 * OlympoSoftMessagingService.setAlarm fires. The "stringData" extra holds the call record as a
 * semicolon-separated string, which is split and copied field by field into ConfirmEntryActivity
 * extras. Any exception, such as a missing extra or a record with fewer than ten fields, is
 * caught, and then no activity is started.
 */
package com.lorranex.android.olymposoft.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorranex.android.olymposoft.activity.ConfirmEntryActivity;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            String stringData = intent.getStringExtra("stringData");
            Intent intentActivity = new Intent( context, ConfirmEntryActivity.class);
            intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ACTIVITY_NEW_TASK is required because a receiver's Context is not an Activity.
            intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            String fields[];
            // Fields are positional, indices 0 to 9: "a;b;c;d;e;f;g;h;i;j" gives Cuenta "a",
            // Nombre "e", DNI "f" and tipoAut "j".
            fields = stringData.split(";");
            String nombre = fields[4];
            String dni =  fields[5];
            String puestoDescripcion = fields[8];
            String puestoId = fields[1];

            intentActivity.putExtra("Cuenta", fields[0]);
            intentActivity.putExtra("Puesto", fields[1]);
            intentActivity.putExtra("Barrera", fields[2]);
            intentActivity.putExtra("Residente", fields[3]);
            intentActivity.putExtra("Nombre", fields[4]);
            intentActivity.putExtra("DNI", fields[5]);
            intentActivity.putExtra("Fecha", fields[6]);
            intentActivity.putExtra("Hora", fields[7]);
            intentActivity.putExtra("puestoDescrip", fields[8]);
            intentActivity.putExtra("tipoAut", fields[9]);


            context.startActivity( intentActivity );

        }
        catch(Exception ex)
        {
            String mensaje = ex.getMessage();
        }

    }
}
