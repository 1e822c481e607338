/*
 * Wakes the screen over the lock screen to ask the user to confirm or reject an entry whose
 * details arrive in the intent, showing a cached photo while the default ringtone plays. On
 * opening it reports "Recibido en cliente" through attemptLogin, which renews the token and then
 * sends the status with NotifyEntryStatus. Swiping confirm sends "CONFIRMADO"; swiping reject or
 * pressing back sends "RECHAZADO"; each stops the ringtone, cancels notification 1 and finishes.
 * The status field holds the status currently reported, and getPetition, fed by each send's reply,
 * may renew the token and resend it once. Every report is keyed by cuenta, puesto, barrera and
 * residente joined with no separator.
 */
package com.lorranex.android.olymposoft.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ebanx.swipebtn.OnStateChangeListener;
import com.ebanx.swipebtn.SwipeButton;
import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.consts.OlympoSoftConst;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.Resultado;
import com.lorranex.android.olymposoft.domain.TokenResult;
import com.lorranex.android.olymposoft.service.EntryService;
import com.lorranex.android.olymposoft.service.ServiceFactory;
import com.lorranex.android.olymposoft.service.TokenService;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressWarnings("deprecation")
public class ConfirmEntryActivity extends AppCompatActivity {

    SwipeButton swipeButton;
    SwipeButton swipeButtonsRecha;
    ImageView profile_image;
    Ringtone ringtone;
    String cuenta;
    String puesto;
    String barrera;
    String residente;
    String nombre;
    String dni;
    String fecha;
    String hora;
    String puestoDescrip;
    String tipoAut;
    /**
     * Starts empty and is set right before each send, so getStatusResult always returns the latest
     * status.
     */
    String status = "";
    private TextView textViewTipoAutorizacion;
    private boolean back = true;
    /**
     * Set while a resend after an "error" reply is pending; any other reply clears it.
     */
    private boolean reenviado = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Only requests the storage permission and does not wait for the answer, so setImage may
        // run before it is granted.
        hasPermition();
        setContentView(R.layout.activity_confirm_entry);
        profile_image = findViewById(R.id.profile_image);
        //For screen on
        try {
            Window window = getWindow();
            // Lets the window appear over the keyguard and dismiss it, so the prompt shows on a
            // locked phone.
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

            // A missing extra stays null and prints as "null" when joined into text or the report
            // key.
            Intent intent = getIntent();
            cuenta = intent.getStringExtra("Cuenta");
            puesto = intent.getStringExtra("Puesto");
            barrera = intent.getStringExtra("Barrera");
            residente = intent.getStringExtra("Residente");
            nombre = intent.getStringExtra("Nombre");
            dni = intent.getStringExtra("DNI");
            fecha = intent.getStringExtra("Fecha");
            hora = intent.getStringExtra("Hora");
            puestoDescrip = intent.getStringExtra("puestoDescrip");
            tipoAut = intent.getStringExtra("tipoAut");

            TextView entrydetail = findViewById(R.id.entrydetail);
            // For example, puestoDescrip "A" and puesto "7" give "A (7)".
            String puestoDescripcion = puestoDescrip + " (" + puesto + ")";
            entrydetail.setText(puestoDescripcion);

            TextView entryname = findViewById(R.id.profile_name);
            entryname.setText(nombre);
            TextView entrydni = findViewById(R.id.profile_dni);
            entrydni.setText("D.N.I: " + dni);
            textViewTipoAutorizacion = findViewById(R.id.textViewTipoAutorizacion);
            // Prefixing "" turns a null tipoAut into the text "null" rather than throwing.
            textViewTipoAutorizacion.setText("" + tipoAut);

            profile_image = findViewById(R.id.profile_image);
            swipeButton = findViewById(R.id.swipeButton);
            Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneManager.getRingtone(getApplicationContext(), defaultRingtoneUri);
            // Keeps ringing until a swipe or back press stops it. A phone with no ringtone stays silent.
            try {
                ringtone.play();
            } catch (Exception ignored) {
            }
            // The listener runs on any state change; active is not checked, so any swipe reports
            // confirmation.
            swipeButton.setOnStateChangeListener(new OnStateChangeListener() {
                @Override
                public void onStateChange(boolean active) {

                    try {
                        ringtone.stop();
                    } catch (Exception ignored) {
                    }

                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
                    setStatus("CONFIRMADO");
                    NotifyEntryStatus task = new NotifyEntryStatus();
                    // The key is plain concatenation: cuenta "1", puesto "2", barrera "3",
                    // residente "4" give "1234". This send uses the current token directly,
                    // without renewing it first.
                    task.execute(cuenta + puesto + barrera + residente, getStatusResult(), fecha, hora);
                    finish();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // From API 21 the task is also removed from recents; older versions only
                        // finish.
                        finishAndRemoveTask();
                    }
                }

            });


            swipeButtonsRecha = findViewById(R.id.swipeButtonsRecha);
            swipeButtonsRecha.setOnStateChangeListener(new OnStateChangeListener() {
                @Override
                public void onStateChange(boolean active) {

                    try {
                        ringtone.stop();
                    } catch (Exception ignored) {
                    }

                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
                    setStatus("RECHAZADO");
                    NotifyEntryStatus task = new NotifyEntryStatus();
                    task.execute(cuenta + puesto + barrera + residente, getStatusResult(), fecha, hora);
                    finish();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        finishAndRemoveTask();
                    }
                }

            });
            setStatus("Recibido en cliente");
            // The first report renews the token before sending, and the status is passed in now,
            // so a later setStatus does not change what this login sends.
            attemptLogin(getStatusResult());
            setImage(dni);

        } catch (Exception ignored) {
        }
    }

    // On Android 9 and newer the system UI flags are used (immersive sticky when available),
    // otherwise the window fullscreen flag is set
    public void setFullscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            int uiOptions = isImmersiveAvailable()
                    ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    : View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        } else {

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    //In isImmersivesupport() method, checking the device running Android Version 5 or above
    public static boolean isImmersiveAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    private void setImage(String dni) {

        // The cached photo is read from <external storage>/AppResidentes/imageContact/<dni>.png;
        // without it the gray placeholder is shown.
        String extStorageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
        File file = new File(extStorageDirectory + "/AppResidentes/imageContact/" + dni + ".png");

        if (file.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            profile_image.setImageBitmap(myBitmap);
        } else profile_image.setImageResource(R.drawable.ic_user_gris);


        // A download is started even when a cached photo was found, with the image view and dni
        // handed to DownloadImageContact.
        DownloadImageContact tarea = new DownloadImageContact((ImageView) findViewById(R.id.profile_image), dni);
        // The query carries the dni, the stored account and the current token after the saved base
        // URL.
        tarea.execute(Data.getUrlVersion() + "/Aikonweb/GetImagen.aspx?ENTIDAD=PERSONA&CLAVE=" + dni + "&Cuenta=" + Data.getAccount() + "&TokenResidentes=" + Data.getToken());
        //Inside tarea control is pushed to doInbackgroud() method
    }

    /**
     * The background step only builds the JSON and hands the call to EntryService; the reply
     * arrives in the callback, not in onPostExecute. Parameters are, in order, key, status, date
     * and time.
     */
    public class NotifyEntryStatus extends AsyncTask<String, Void, String> {

        String resultpetition = "";

        @Override
        protected String doInBackground(String... params) {

            String entry = params[0];
            String status = params[1];
            String fecha = params[2];
            String hora = params[3];

            try {

                JSONObject json = new JSONObject();
                json.put("cuenta", Data.getAccount());
                json.put("token", Data.getToken());
                // The concatenated entry key goes as "key" and the status as "valor", next to
                // account, token, date and time.
                json.put("key", entry);
                json.put("valor", status);
                json.put("fecha", fecha);
                json.put("hora", hora);
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json.toString());
                EntryService.actionEntry(requestBody, new Callback<Resultado>() {
                    @Override
                    public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                        // The server's estado is passed on so that "error" can trigger a re-login
                        // and resend. An HTTP error has no body and ends here, as a failure does.
                        if (response.body() != null)
                            getPetition(response.body().estado.toString());
                    }

                    @Override
                    public void onFailure(Call<Resultado> call, Throwable t) {

                    }
                });


            } catch (Exception ignored) {
            }
            return resultpetition;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }


    }

    private void getPetition(String result) {
        // Resends whatever status is current at the moment the error arrives, not the one that
        // failed. Only once: an error on the resend ends there.
        if (result.equals("error") && !reenviado) {
            reenviado = true;
            attemptLogin(getStatusResult());
        } else {
            // Any other reply clears the flag, an error on the resend included, so a later send
            // can again be resent once after an error.
            reenviado = false;
        }
    }

    /**
     * Renews the session with the stored account, document and password. Any reply whose estado is
     * not "error" counts as success; an error reply, an empty body or a failure ends silently and
     * sends nothing.
     */
    private void attemptLogin(String status) {
        JSONObject json = new JSONObject();
        try {
            json.put("token", Data.getToken());
            json.put("cuenta", Data.getAccount());
            json.put("residente", Data.getDocument());
            json.put("contraseña", Data.getPassword());
        } catch (JSONException e) {
            return;
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json.toString());
        ((TokenService) ServiceFactory.Token.create()).token(requestBody).enqueue(new Callback<TokenResult>() {
            @Override
            public void onResponse(Call<TokenResult> call, Response<TokenResult> response) {
                if (response.body() != null && !response.body().getResultado().estado.equals("error")) {
                    TokenResult result = response.body();
                    // The new token is saved before sending, so NotifyEntryStatus reads it through
                    // Data.getToken.
                    Data.saveUrlVersion(result.getUrlVersion());
                    Data.saveToken(result.getToken());
                    NotifyEntryStatus task = new NotifyEntryStatus();
                    // Sends the status passed to this method, not the current field.
                    task.execute(cuenta + puesto + barrera + residente, status, fecha, hora);
                }
            }

            @Override
            public void onFailure(Call<TokenResult> call, Throwable t) {

            }
        });
    }

    private void hasPermition() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The request uses code 3.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back counts as rejection, taking the same steps as the reject swipe, but it only
        // finishes the activity and keeps the task.
        super.onBackPressed();
        back = false;
        try {
            ringtone.stop();
        } catch (Exception ignored) {
        }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
        setStatus("RECHAZADO");
        NotifyEntryStatus task = new NotifyEntryStatus();
        task.execute(cuenta + puesto + barrera + residente, getStatusResult(), fecha, hora);
        finish();
    }

    /**
     * Blanks each stored session value, sets the account to 0 and the login mode to NOT_LOGGED.
     */
    private void deleteData() {
        Data.saveToken("");
        Data.savePassword("");
        Data.saveAccount(0);
        Data.saveResident("");
        Data.saveDocument("");
        Data.saveResidentName("");
        Data.saveNeighborhoodName("");
        Data.saveLoginMode(OlympoSoftConst.NOT_LOGGED);
    }

    public String getStatusResult() {
        return status;
    }

    /**
     * Called right before each send so that the send and any resend read this value.
     */
    public void setStatus(String status) {
        this.status = status;
    }

}
