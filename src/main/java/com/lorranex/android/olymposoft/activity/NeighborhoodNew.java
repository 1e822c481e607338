/*
 * Collects a neighbourhood name, the user's name, an area code and a phone number, and posts them
 * as JSON through NeighborhoodNewService. onClick checks all four fields, marking each empty one
 * with an error, and calls postCallNeighborhoodNew only when none is empty.
 * postCallNeighborhoodNew shows progress until the answer arrives. Every outcome ends in a
 * non-cancelable dialog, and only an "ok" estado closes the screen when its button is pressed.
 */
package com.lorranex.android.olymposoft.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.domain.Resultado;
import com.lorranex.android.olymposoft.service.NeighborhoodNewService;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NeighborhoodNew extends OlympoSoftActivity implements View.OnClickListener{

    private Button btnAcepted;
    /**
     * textArea holds the area code, which is put in front of telUser before sending.
     */
    private AutoCompleteTextView nameNeighborhood, nameUser, telUser, textArea;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_neighborhood_new);

        nameNeighborhood = findViewById(R.id.nameNeighborhoodAutoComplete);
        nameUser = findViewById(R.id.nameUserAutoComplete);
        telUser = findViewById(R.id.telUserAutoComplete);
        textArea = findViewById(R.id.textArea);

        btnAcepted = findViewById(R.id.btnAcepted);
        btnAcepted.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAcepted){
            // All four checks run even after one fails, so every empty field shows its error at
            // once.
            boolean cancel = false;

            // Only text that is exactly empty fails; a value made only of spaces passes.
            if (nameNeighborhood.getText().toString().equals("")){
                cancel = true;
                nameNeighborhood.setError("Ingrese el nombre del barrio");
            }

            if (nameUser.getText().toString().equals("")){
                cancel = true;
                nameUser.setError("Ingrese su nombre");
            }

            if (textArea.getText().toString().equals("")){
                cancel = true;
                textArea.setError("Ingrese código de área");
            }

            if (telUser.getText().toString().equals("")){
                cancel = true;
                telUser.setError("Ingrese su teléfono");
            }

            if (!cancel){
                // Area code and number are joined with no separator, e.g. "12" and "3456" become
                // "123456".
                String telUserFull = textArea.getText().toString() + telUser.getText().toString();
                postCallNeighborhoodNew(nameNeighborhood.getText().toString(), nameUser.getText().toString(), telUserFull);
            }

        }
    }

    /**
     * The parameters shadow the fields with the same names, which is why the success message below
     * reads the field through NeighborhoodNew.this.
     */
    private void postCallNeighborhoodNew(final String nameNeighborhood, final String nameUser, final String telUser){
        showProgress();

        // getRequest returns null if building the JSON fails.
        RequestBody requestBody = getRequest(nameNeighborhood, nameUser, telUser);

        NeighborhoodNewService.postNeighborhoodNew(requestBody, new Callback<Resultado>() {
            @Override
            public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                // Progress is hidden before the body is read, so it is gone whichever branch runs.
                hideProgress();
                try {
                    // A null body throws here and is reported by the catch with the generic
                    // dialog.
                    if (response.body().estado.equals("ok")){
                        String msg = NeighborhoodNew.this.nameUser.getText().toString() +" gracias por confiar en nosotros, nos comunicaremos a la brevedad.";
                        // The server's log text becomes the dialog title in both the ok and the
                        // error branches.
                        dialogAlert(response.body().log,msg, "ok");
                    }else dialogAlert(response.body().log,"Por el momento no podemos enviar el correo.", "error");
                }catch (Exception e){
                    dialogAlert("Imposible enviar correo","Por el momento no podemos enviar el correo.", "error");
                }

            }

            @Override
            public void onFailure(Call<Resultado> call, Throwable t) {
                hideProgress();
                dialogAlert("Imposible enviar correo","Por el momento no podemos enviar el correo.", "error");
            }
        });
    }

    /**
     * error is a status tag, not a message: only "ok" makes the button close the activity, while
     * any other value just dismisses the dialog; setCancelable(false) forces the user to press the
     * button.
     */
    private void dialogAlert(String title, String msg, final String error){
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        if (error.equals("ok"))finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Builds the JSON body from the three values plus a fixed tokenValidate string; on
     * JSONException it returns null instead of throwing.
     */
    public RequestBody getRequest(String nameNeighborhood, String nameUser, String telUser) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("NeighborhoodNew", nameNeighborhood);
            jsonObject.put("nameUser", nameUser);
            jsonObject.put("telUser", telUser);
            jsonObject.put("tokenValidate", "YOUR_TOKEN_VALIDATE");
        } catch (JSONException e) {
            return null;
        }
        // Sent as application/json; this create overload takes the media type first and the
        // content second.
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }

}
