/*
 * Dialog that asks the user to enter a four-character PIN and then enter it again. onCreateView
 * casts the host activity to DialogListener, so the host must implement it. Save checks both
 * lengths, then checks that the two entries match, then asks for confirmation; "SI" passes the PIN
 * to onAceptDialog. Cancel calls onFinishDialog. No shown code here dismisses the dialog, so
 * closing it is left to the listener's methods.
 */
package com.lorranex.android.olymposoft.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.lorranex.android.olymposoft.R;

public class FragmentPinResidente extends DialogFragment implements View.OnClickListener {

    private EditText editTextPin;
    private EditText editTextConfirmarPin;
    private Button btnGrabar;
    private Button btnCancel;
    private DialogListener listener;

    /**
     * Implemented by the host activity: onFinishDialog for cancel, onAceptDialog with the
     * confirmed PIN.
     */
    public interface DialogListener{

        void onFinishDialog();

        void onAceptDialog(String pin);
    }

    public static FragmentPinResidente newInstance() {
        return new FragmentPinResidente();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_pin_residente, container, false);

        // Throws ClassCastException if the hosting activity does not implement DialogListener.
        listener = (DialogListener) getActivity();

        editTextPin = rootView.findViewById(R.id.editTextPin);
        editTextConfirmarPin = rootView.findViewById(R.id.editTextConfirmarPin);

        btnGrabar= rootView.findViewById(R.id.btnGrabar);
        btnGrabar.setOnClickListener(this);

        btnCancel = rootView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View view) {

             switch (view.getId()){

                 case R.id.btnGrabar:
                     
                   validateIngresoPin();

                     break;
                 case R.id.btnCancel:
                     listener.onFinishDialog();
                     break;
             }
    }

    private void validateIngresoPin(){

        // Both fields must hold exactly 4 characters before they are compared; otherwise each
        // short or long field gets its own error.
        if (editTextPin.getText().length() == 4 && editTextConfirmarPin.getText().length() == 4){

            // Compared as strings, so "0123" and "123" count as different PINs.
            if (editTextPin.getText().toString().equals(editTextConfirmarPin.getText().toString())) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("¿Desea confirmar PIN?")
                        .setCancelable(true)
                        .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Reads the field again when "SI" is tapped, so it sends the text
                                // present at that moment.
                                listener.onAceptDialog(editTextPin.getText().toString());

                            }
                        })
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            // "NO" only closes the confirmation and leaves the PIN dialog open for
                            // editing.
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }).create().show();
            } else{

                Toast.makeText(getActivity(), "Los PIN no coinciden ", Toast.LENGTH_SHORT).show();

            }

        }else{

            // Both checks run, so both fields can be marked with an error at once.
            if (editTextPin.getText().length() != 4){
                editTextPin.setError("El PIN tiene que tener 4 dígitos");
            }

            if (editTextConfirmarPin.getText().length() != 4){
                editTextConfirmarPin.setError("El PIN tiene que tener 4 dígitos");
            }

        }

    }

}
