/*
 * Shows a dialog that asks for a four-character PIN and passes it to the hosting activity, which
 * must implement ValidarPinDialogListener. The listener is captured in onCreateView before the
 * buttons are wired, and onClick sends each tap to the matching callback. The dialog never
 * dismisses itself; closing it is up to the activity.
 */
package com.lorranex.android.olymposoft.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.lorranex.android.olymposoft.R;

public class FragmentValidarPinQR extends DialogFragment implements View.OnClickListener{

    private EditText editTextPin;
    private Button btnEnviarPin, btnCancel;
    private ValidarPinDialogListener listener;

    public interface ValidarPinDialogListener {
         void onAceptValidarPinDialog(String pin);
         void onFinishValidarPinDialog();
    }

    public static FragmentValidarPinQR newInstance() {
        return new FragmentValidarPinQR();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Right after inflating, the activity is cast to the listener; this throws
        // ClassCastException if the activity lacks that interface.
        View v = inflater.inflate(R.layout.fragment_validar_pin_qr, container, false);
        //Obtengo los listener del activity
        listener = (ValidarPinDialogListener) getActivity();
        editTextPin = v.findViewById(R.id.editTextPin);
        btnEnviarPin = v.findViewById(R.id.btnEnviarPin);
        btnEnviarPin.setOnClickListener(this);
        btnCancel = v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);

        return v;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnCancel:
                listener.onFinishValidarPinDialog();
                break;
            case R.id.btnEnviarPin:
                // Only the character count is checked here; three or five characters show the
                // toast and the listener is not called.
                if (editTextPin.getText().length() == 4){
                    listener.onAceptValidarPinDialog(editTextPin.getText().toString());
                }else {
                    Toast.makeText(getActivity(), "El PIN tiene que tener 4 dígitos", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
