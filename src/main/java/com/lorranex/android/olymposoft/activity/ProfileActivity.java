/*
 * Shows the logged-in resident's profile: a header filled from stored session values and a list of
 * options taken from the launching intent, with a PIN entry appended to the list. Taps on list
 * items come back through onListInteraction, which opens the password or notification screens,
 * starts sign-out, or shows the PIN dialog. Sign-out first sends a request built from the stored
 * session, then clears that session, renews the Firebase instance token on a background thread and
 * restarts at the login screen. A PIN accepted in the dialog is posted to the server; when the
 * server reports an expired or invalid token, a new token is requested and the PIN request is sent
 * again. Server replies that reject the resident end the session and open the login screen.
 */
package com.lorranex.android.olymposoft.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.adapter.ItemProfileAdapter;
import com.lorranex.android.olymposoft.consts.OlympoSoftConst;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.Resultado;
import com.lorranex.android.olymposoft.domain.TokenResult;
import com.lorranex.android.olymposoft.fragment.FragmentPinResidente;
import com.lorranex.android.olymposoft.listener.OnListInteractionListener;
import com.lorranex.android.olymposoft.model.Home;
import com.lorranex.android.olymposoft.service.PinResindenteService;
import com.lorranex.android.olymposoft.service.RegisterToFCMService;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity is its own list listener, PIN dialog listener and token-request callback, so the
 * adapter, the dialog and the token refresh all report back to methods below.
 */
public class ProfileActivity extends OlympoSoftActivity implements OnListInteractionListener, FragmentPinResidente.DialogListener, Callback<TokenResult> {
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Holds the open PIN dialog so onFinishDialog and onAceptDialog can dismiss it; it is set
     * either by the restore lookup in onCreate or when the PIN item is tapped.
     */
    private FragmentPinResidente fragmentPinResidente;
    /**
     * Kept in a field because addPinResidente reads it, both on first submit and again when it is
     * re-run after a token refresh in onResponse.
     */
    private String pin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // After a rotation the fragment manager restores an open PIN dialog; its callbacks dismiss it
        // through this field.
        fragmentPinResidente = (FragmentPinResidente) getSupportFragmentManager().findFragmentByTag("");

        recyclerView =  findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The launching intent must carry a bundle under "BUNDLE" with the list under
        // "arrayListProfile"; the result is dereferenced right away, with no fallback.
        ArrayList<Home> arrayListProfile = (ArrayList<Home>) getIntent().getBundleExtra("BUNDLE").getSerializable("arrayListProfile");

        // The list needs at least two entries before this add, because the swap below reads the
        // entry at size minus three.
        arrayListProfile.add(homePin());

        // Rotate the last three entries so the PIN item comes first among them
        final Home primero =  arrayListProfile.get(arrayListProfile.size() - 3);
        // Example: [A, B, C] plus PIN gives [A, B, C, PIN]; here primero is B, segundo is C and
        // tercero is PIN, and the three sets below turn the list into [A, PIN, B, C].
        final Home segundo =  arrayListProfile.get(arrayListProfile.size() - 2);
        final Home tercero =  arrayListProfile.get(arrayListProfile.size() - 1);

        arrayListProfile.set(arrayListProfile.size() -3 , tercero);
        arrayListProfile.set(arrayListProfile.size() -2 , primero);
        arrayListProfile.set(arrayListProfile.size() -1 , segundo);

        // Passing this activity as the listener routes item taps to onListInteraction.
        ItemProfileAdapter profileAdapter = new ItemProfileAdapter(arrayListProfile, this);
        recyclerView.setAdapter(profileAdapter);

        TextView tvTitularName = findViewById(R.id.profile_name);
        // The header text comes from the stored session in Data, not from the intent.
        tvTitularName.setText(Data.getResidentName());

        TextView tvDocument = findViewById(R.id.profile_dni);
        tvDocument.setText("Dni: " + Data.getDocument());

        TextView tvNeighborhood = findViewById(R.id.profile_country);
        tvNeighborhood.setText(Data.getNeighborhoodName());

        TextView tvProperty = findViewById(R.id.profile_address);
        tvProperty.setText(Data.getProperty());
    }

    /**
     * The code "APP_PIN" is the one onListInteraction matches to open the PIN dialog; "S" is the
     * same enabled flag value the other entries use.
     */
    private Home homePin() {
        Home home= new Home();

        home.setCodigo("APP_PIN");
        home.setDescripcion("PIN acceso barreras");
        home.setHabilitado("S");
        home.setNombre("PIN acceso barreras");

        return home;
    }

    @Override
    public void onListInteraction(Object item, int position) {
        String codigo = ((Home)item).getCodigo();
        // Each case compares the item's code string; codes without a case fall to default and do
        // nothing.
        switch (codigo) {
            //Cerrar Sesion
            case "APP_RES_LOGOUT":
                signout();
                break;

            //Cambiar password
            case "APP_RES_CAMB_PASS":
                startActivity(new Intent(ProfileActivity.this, ChangePasswordActivity.class));
                break;

            //Ajustes de notificación
            case "APP_RES_AJUS_NOTIF":
                startActivity(new Intent(ProfileActivity.this, NotificationSettingsActivity.class));
                break;

            //PIN ACCESO PARA BAJA BARRERA
            case "APP_PIN":
                FragmentManager fm = getSupportFragmentManager();
                // A new dialog is created on each tap and replaces the field, so the callbacks
                // dismiss the most recent one.
                fragmentPinResidente = FragmentPinResidente.newInstance();
                // Not cancelable, so the dialog closes only through onFinishDialog or
                // onAceptDialog.
                fragmentPinResidente.setCancelable(false);
                // The empty tag matches the findFragmentByTag lookup in onCreate, which is how a
                // restored dialog is found again.
                fragmentPinResidente.show(fm, "");
                break;
            default:
                break;
        }
    }

    @Override
    public void onListInteractionDelete(Object item, int position) {

    }

    /**
     * Only the positive button acts; the negative button has no listener, so "no" just closes the
     * confirmation.
     */
    public void signout(){
        new AlertDialog.Builder(this)
                .setMessage(R.string.confirm_signout)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Must run before deleteData: the JSON body is built at once from the
                        // account, token and document still stored in Data, and those values are
                        // cleared two lines later.
                        callFCMService();
                        Data.saveLogedIn(false);
                        deleteData();
                        // Runs on its own thread because deleteInstanceId and getToken are
                        // blocking Firebase calls that must not run on the main thread.
                        setTokenFirebaseInstanceId();
                        Intent intent = new Intent(ProfileActivity.this, LoginActivity.class);
                        // These flags clear the whole task, so Back from the login screen cannot
                        // return to the profile.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private void setTokenFirebaseInstanceId(){
        Thread myThread = new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                    // After the instance id is deleted, getToken yields a fresh token that is
                    // saved in place of the old one; an IOException is only printed and leaves the
                    // stored token as it was.
                    Data.saveFCMToken(FirebaseInstanceId.getInstance().getToken());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        myThread.start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Resets the stored session: token, password, resident and names become empty strings, the
     * account becomes 0, the URL version becomes null and the login mode becomes NOT_LOGGED.
     */
    private void deleteData(){
        Data.saveUrlVersion(null);
        Data.saveToken("");
        Data.savePassword("");
        Data.saveAccount(0);
        Data.saveResident("");
        Data.saveDocument("");
        Data.saveResidentName("");
        Data.saveNeighborhoodName("");
        Data.saveLoginMode(OlympoSoftConst.NOT_LOGGED);
    }

    /**
     * Sends the resident's document with an empty TokenPush value; if building the JSON fails, no
     * request is sent.
     */
    private void callFCMService(){
        JSONObject jsonParams = new JSONObject();
        JSONObject jsonResidente = new JSONObject();
        try {
            jsonParams.put("cuenta", Data.getAccount());
            jsonParams.put("token", Data.getToken());
            jsonResidente.put("Dni", Data.getDocument());
            jsonResidente.put("TokenPush","");
            jsonParams.put("oResidente", jsonResidente);
        } catch (JSONException e) {
            return;
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonParams.toString());
        RegisterToFCMService.registerToNotifications(body, new Callback<Resultado>() {

            @Override
            public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                try {
                    // An "ok" reply needs no action, because sign-out has already moved on to the
                    // login screen.
                    if (response.body().estado.equals("ok")) {

                    } else {
                        switch (response.body().log) {
                            case "Residente no habilitado para usar app":
                                hideProgress();
                                Data.saveLogedIn(false);
                                Intent intent = new Intent(ProfileActivity.this, LoginActivity.class);
                                intent.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            break;
                        }
                    }
                } catch (Exception e) {
                    // A Retrofit Call can be enqueued only once, so a clone is sent; passing this
                    // reuses the same callback, so a reply that cannot be read (for example a null
                    // body) is sent again.
                    call.clone().enqueue(this);
                }
            }

            @Override
            public void onFailure(Call<Resultado> call, Throwable t) {
                // The same request is sent again: the session data it was built from is cleared
                // by now.
                call.clone().enqueue(this);
            }
        });
    }

    @Override
    public void onFinishDialog() {
        // Relies on fragmentPinResidente being set, either by the lookup in onCreate or by the PIN
        // tap.
        fragmentPinResidente.dismiss();
    }

    @Override
    public void onAceptDialog(String pin) {
        this.pin = pin;

        // The dialog is dismissed before the request so the progress indicator shown by
        // addPinResidente is not hidden behind it.
        fragmentPinResidente.dismiss();
        addPinResidente();
    }

    /**
     * Reads account, token, document and password from Data at call time, so a repeat call after a
     * token refresh picks up the newly saved token.
     */
    private void addPinResidente() {
        showProgress();
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("cuenta", Data.getAccount());
            jsonParams.put("token", Data.getToken());
            jsonParams.put("pin", pin);
            jsonParams.put("residente", Data.getDocument());
            // The password key uses the escaped ñ character; a JSONException from any put is
            // ignored and the request is still sent with the fields already added.
            jsonParams.put("contrase\u00f1a",Data.getPassword());
        } catch (JSONException e) {
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonParams.toString());
        PinResindenteService.addPinResidente(body, new Callback<Resultado>() {

            @Override
            public void onResponse(Call <Resultado> call, Response<Resultado> response) {
                // Progress is hidden first because every branch below either shows a dialog,
                // leaves the screen or starts a token request.
                hideProgress();
                try {
                    if (response.body().getEstado().equals("ok")) {
                        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(ProfileActivity.this);
                        // On success the server's log text becomes the dialog title, and the OK
                        // button only closes it.
                        alert.setTitle(response.body().log).setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create().show();
                    } else {
                        switch (response.body().log) {
                            case "Error al obtener entorno de trabajo. Error:Token vencido":
                                // This activity is passed as the Callback<TokenResult>, so a new
                                // token arrives in onResponse below, which saves it and calls
                                // addPinResidente again.
                                requestToken(ProfileActivity.this);
                                break;

                            case "Error al obtener entorno de trabajo. Error:Token no v\u00e1lido":
                                requestToken(ProfileActivity.this);
                                break;

                            case "Error al obtener entorno de trabajo. Error:Residente no v\u00e1lido":
                                hideProgress();
                                // A rejected resident loses the token and logged-in flag before
                                // the login screen replaces the whole task.
                                Data.saveToken(null);
                                Data.saveLogedIn(false);
                                Intent intent = new Intent(ProfileActivity.this, LoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                                break;

                            case "Residente no habilitado para usar app":
                                hideProgress();
                                Data.saveLogedIn(false);
                                Intent intentNoHabilitado = new Intent(ProfileActivity.this, LoginActivity.class);
                                intentNoHabilitado.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                                intentNoHabilitado.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intentNoHabilitado);
                                finish();
                                break;

                            default: {
                                android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(ProfileActivity.this);
                                alert.setTitle("Error al generar PIN de acceso.").setMessage(response.body().log).setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).create().show();
                                hideProgress();
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Covers replies that cannot be read, such as a null body, with a short toast
                    // instead of a dialog.
                    Toast.makeText(ProfileActivity.this, "Error al generar PIN de acceso.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call <Resultado> call, Throwable t) {
                // When the network is up the failure is treated as an app or server fault; only
                // when it is down is the no-internet toast shown.
                if(isNetDisponible()){
                    showFailApp();
                }else{
                    hideProgress();
                    Toast.makeText(ProfileActivity.this, "Error al generar PIN de acceso. Dispositivo sin internet", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onResponse(Call<TokenResult> call, Response<TokenResult> response) {
        try {
            // Reached after requestToken; on "ok" the new token and URL version are stored before
            // addPinResidente rebuilds its body from Data.
            if (response.body().getResultado().estado.equals("ok")) {
                Data.saveToken(response.body().getToken());
                Data.saveUrlVersion(response.body().getUrlVersion());
                addPinResidente();
            } else {
                switch (response.body().getResultado().log) {
                    case "Residente no habilitado para usar app":
                        hideProgress();
                        Data.saveLogedIn(false);
                        Intent intent = new Intent(ProfileActivity.this, LoginActivity.class);
                        intent.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    break;

                    // Any other rejection of the token request, and any unreadable reply in the
                    // catch below, shows the generic failure screen.
                    default:
                            showFailApp();
                        break;
                }
            }
        } catch (Exception e) {
            showFailApp();
        }
    }

    @Override
    public void onFailure(Call<TokenResult> call, Throwable t) {
        // Same network split as the PIN request: showInternet is shown only when the device is
        // offline.
        if(isNetDisponible()){
            showFailApp();
        }else{
            hideProgress();
            showInternet();
        }
    }
}
