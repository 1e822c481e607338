package com.lorranex.android.olymposoft.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorranex.android.olymposoft.activity.ConfirmEntryActivity;

/**
 * Fired by the alarm that OlympoSoftMessagingService.setAlarm schedules for a "L" message. It
 * turns the semicolon-separated "stringData" extra into ConfirmEntryActivity extras.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            String stringData = intent.getStringExtra("stringData");
            Intent intentActivity = new Intent( context, ConfirmEntryActivity.class);
            intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // NEW_TASK is required because a BroadcastReceiver context has no activity task to
            // start into.
            intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            String arGen[];
            // Indexes 0 to 9 are read, so at least ten fields are required. "a;b;c;d;e;f;g;h;i;j"
            // maps Cuenta=a through tipoAut=j. split drops trailing empty fields, so
            // "a;b;c;d;e;f;g;h;i;" gives only nine and throws.
            arGen = stringData.split(";");
            String nombre = arGen[4];
            String dni =  arGen[5];
            String puestoDescripcion = arGen[8];
            String puestoId = arGen[1];

            intentActivity.putExtra("Cuenta", arGen[0]);
            intentActivity.putExtra("Puesto", arGen[1]);
            intentActivity.putExtra("Barrera", arGen[2]);
            intentActivity.putExtra("Residente", arGen[3]);
            intentActivity.putExtra("Nombre", arGen[4]);
            intentActivity.putExtra("DNI", arGen[5]);
            intentActivity.putExtra("Fecha", arGen[6]);
            intentActivity.putExtra("Hora", arGen[7]);
            intentActivity.putExtra("puestoDescrip", arGen[8]);
            intentActivity.putExtra("tipoAut", arGen[9]);


            context.startActivity( intentActivity );

        }
        catch(Exception ex)
        {
            // A missing extra or short payload ends here and no activity is started.
            String mensaje = ex.getMessage();
        }

    }
}
