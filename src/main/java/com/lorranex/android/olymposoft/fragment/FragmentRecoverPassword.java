/*
 * Static helper that shows a non-cancelable dialog asking whether to recover the password by phone
 * or by email. "Si" closes the dialog and reports "tel", "email" or an empty string to the
 * listener; "NO" only closes it.
 */
package com.lorranex.android.olymposoft.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.interfaces.OnListenerTypeRecoverPassword;

public class FragmentRecoverPassword {

 public static void typeRecoverPassword(Context context, OnListenerTypeRecoverPassword listener ){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.content_recover_password, null,false);
        builder.setView(view);

        final AlertDialog alertDialog = builder.create();

     RadioButton rbTelefon = view.findViewById(R.id.rbTelefon);
     RadioButton rbEmail = view.findViewById(R.id.rbEmail);

     TextView btnSi = view.findViewById(R.id.btnSi);
     TextView btnNO = view.findViewById(R.id.btnNO);
     btnSi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closed before the listener runs, so the listener can open its own screen or
                // dialog.
                alertDialog.dismiss();

                // Stays empty when neither option is checked; if both report checked, "email" wins
                // because it is tested last.
                String option = "";

                if (rbTelefon.isChecked()){

                    option = "tel";

                }

                if (rbEmail.isChecked()){

                    option = "email";
                }

              listener.OnRbSelected(option);

            }
        });

     btnNO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                alertDialog.dismiss();

            }
        });

        // Not cancelable, so the dialog closes only through one of its two buttons.
        alertDialog.setCancelable(false);

        alertDialog.show();
    }

}
