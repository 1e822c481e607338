/*
 * Shows a feedback dialog that greets the user by the name in its arguments and collects a star
 * rating and a free-text suggestion, with a live character counter. Taps on send and cancel both
 * go through onClick to the hosting activity, which must implement DialogListener. Send reaches
 * the activity only after validateInfo accepts both inputs. The fragment never dismisses itself,
 * so closing it is left to the activity.
 */
package com.lorranex.android.olymposoft.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.lorranex.android.olymposoft.R;

public class FragmentSugerencias extends DialogFragment implements View.OnClickListener, View.OnTouchListener {
    private RatingBar ratingBar;
    private TextView textViewName,textViewCancel, textCanttext;
    private String nombre;
    private Button btnEnviar;
    private EditText editTextSugerencia;
    private DialogListener listener;

    /**
     * Implemented by the hosting activity: onAceptDialog receives the rating as text plus the
     * suggestion, and onFinishDialog signals a cancel tap.
     */
    public interface DialogListener {
        void onAceptDialog(String calificacion, String sugerencia);
        void onFinishDialog();
    }

    /**
     * Returns a new fragment carrying the name under the "nombre" key that onCreateView reads; the
     * object this is called on gets no arguments.
     */
    public FragmentSugerencias newInstance(String nombre) {
        FragmentSugerencias frag = new FragmentSugerencias();
        Bundle args = new Bundle();
        args.putString("nombre", nombre);
        frag.setArguments(args);
        return frag;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sugerencia, container, false);


        ratingBar=v.findViewById(R.id.ratingBar);
        // Starting at zero stars lets validateInfo detect that no rating was chosen.
        ratingBar.setRating(0);

        // Requires arguments set through newInstance; without them getArguments returns null and
        // this line throws.
        nombre = getArguments().getString("nombre");
        textViewName = v.findViewById(R.id.textViewName);
        textViewName.setText("Hola! " + nombre);

        textViewCancel = v.findViewById(R.id.textViewCancel);
        textViewCancel.setOnClickListener(this);

        btnEnviar = v.findViewById(R.id.btnEnviar);
        btnEnviar.setOnClickListener(this);
        // Throws ClassCastException if the hosting activity does not implement DialogListener.
        listener = (DialogListener) getActivity();

        textCanttext = v.findViewById(R.id.textCanttext);

        editTextSugerencia = v.findViewById(R.id.editTextSugerencia);
        editTextSugerencia.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // For example, 37 typed characters show "37/120"; this only displays the count and
                // does not cut the text.
                textCanttext.setText(s.length()+"/"+"120");
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnEnviar:
                if(validateInfo()){
                    // getRating returns a float, so four stars is sent as "4.0" and three and a
                    // half as "3.5".
                    String calificacion=String.valueOf(ratingBar.getRating());
                    String sugerencia=editTextSugerencia.getText().toString();
                    listener.onAceptDialog(calificacion, sugerencia);
                }
                break;
            case R.id.textViewCancel:
                listener.onFinishDialog();
                break;
        }

    }

    /**
     * The rating is checked first, so when both inputs are empty only the rating toast shows;
     * whitespace-only text passes because only its length is tested.
     */
    private boolean validateInfo() {
        /**
         * Valida el Rating Bar
         */
        if(ratingBar.getRating()== 0){
            Toast.makeText(getContext(), "Seleccione una calificación", Toast.LENGTH_SHORT).show();
            return false;
        }

        if(editTextSugerencia.getText().length()==0){
            Toast.makeText(getContext(), "Ingrese una sugerencia", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;

    }

    /**
     * Returning false leaves the touch unconsumed, so the view handles it normally.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        event.getAction();
        return false;
    }
}
