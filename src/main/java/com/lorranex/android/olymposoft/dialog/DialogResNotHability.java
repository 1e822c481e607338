/*
 * Builds a one-button alert whose message is set separately by setDocumento, so calling it again
 * before each show lets the same dialog name a different document.
 */
package com.lorranex.android.olymposoft.dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Tells the resident with the given document that they are not enabled to use the app. Call
 * setDocumento before show.
 */
public class DialogResNotHability extends AlertDialog {

    public DialogResNotHability(Context context) {
        super(context);
        setTitle("Residente no habilitado");
        // The listener is empty because an AlertDialog button dismisses the dialog by itself.
        setButton(BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    public void setDocumento(String documento) {
        // A null document drops the number from the sentence.
        String residente = documento == null ? "El residente" : "El residente con documento " + documento;
        setMessage(residente + " no está habilitado para usar la aplicación. "
                + "Comuníquese con la administración del barrio.");
    }
}
