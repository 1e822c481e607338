/*
 * Shows one reservation's details and lets the user delete it after a confirmation. When started
 * with a "notTipoId" extra it fetches the reservation from the server by that number; otherwise it
 * fills the views from intent extras. The installation picture comes from a cached PNG on external
 * storage, or is downloaded when that file is absent. Requests go through ReservationService with
 * Retrofit callbacks, and the server's log text decides between refreshing the token, sending the
 * user to login, or showing an error. The field actionPostProgress names the pending request, so
 * the retry countdowns and the token-refresh callback can issue it again.
 */
package com.lorranex.android.olymposoft.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.ReservaId;
import com.lorranex.android.olymposoft.domain.Resultado;
import com.lorranex.android.olymposoft.domain.TokenResult;
import com.lorranex.android.olymposoft.interfaces.interfaceProgressTime;
import com.lorranex.android.olymposoft.model.Reservation;
import com.lorranex.android.olymposoft.service.ReservationService;

import java.io.File;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Plays three roles: it handles clicks for the delete and retry buttons, it receives the end of
 * the retry countdowns through interfaceProgressTime, and it is the Callback<TokenResult> passed
 * to requestToken(this).
 */
public class ReservationDetailActivity extends OlympoSoftActivity
        implements View.OnClickListener, interfaceProgressTime, Callback<TokenResult> {

    /**
     * Detail labels filled either from intent extras in getStringIntent or from the server reply
     * in getReservaId, using the same order of fields.
     */
    private TextView
            reservationDetailObservation,
            reservationDetailName,
            reservationDetailPrec,
            reservationDetailState,
            reservationDetailDate,
            reservationDetailDuration,
            reservationDetailDescription;
    /**
     * Its background colour is chosen by statecolorReser from the state label's text.
     */
    private LinearLayout linearLayoutContentState;
    private ImageButton deleteButtonDetailRecer;
    /**
     * actionPostProgress records which request the retry countdowns should repeat. "Delete"
     * reissues the delete; "getReservaId" reloads the reservation by its number.
     */
    private String idReservation, instReservation, actionPostProgress = "";
    /**
     * Starts with the notimage drawable, which is later replaced by a cached or downloaded bitmap.
     */
    private ImageView imagenInstallation;
    /**
     * Reservation number parsed from the "notTipoId" extra. It is sent as idReserva in the lookup
     * and passed back to HomeActivity as a String extra.
     */
    private int notTipoId;
    /**
     * Retry buttons on the offline and app-failure panels. Each starts a countdown that ends in
     * onPostTimeFailInternet or onPostTimeFailApp.
     */
    private TextView btnFailInternet, btnFailApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The permission request is asynchronous, so onCreate carries on without waiting for the
        // user's answer.
        hasPermition();
        setContentView(R.layout.activity_reservation_detail);
        // Must run after setContentView; before that, findViewById has no layout to search and
        // returns null.
        initializateIU();
        // The extra is a String, and Integer.parseInt throws NumberFormatException if it is not
        // numeric. For example, "42" becomes 42, which is then sent as idReserva.
        if (getIntent().getStringExtra("notTipoId") != null) {
            notTipoId = Integer.parseInt(getIntent().getStringExtra("notTipoId"));
            // Set before the request so that a failure or a token refresh repeats the lookup
            // rather than a delete.
            setActionPostProgress("getReservaId");
            getReservaId(notTipoId);
        } else {
            getStringIntent();
            // Runs after getStringIntent because the installation id it needs is stored there.
            ImagenInstallation(getInstReservation());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // When no other activity of this app sits below this one in the task, HomeActivity is
        // opened in a new, cleared task, so pressing back ends on the home screen instead of
        // leaving the app.
        if (isTaskRoot()) {
            Intent intent = new Intent(ReservationDetailActivity.this, HomeActivity.class);
            intent.putExtra("notTipoId", String.valueOf(notTipoId));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    private void initializateIU() {
        btnFailInternet = findViewById(R.id.btnFailInternet);
        btnFailInternet.setOnClickListener(this);
        btnFailApp = findViewById(R.id.btnFailApp);
        btnFailApp.setOnClickListener(this);
        linearLayoutContentState = findViewById(R.id.linearLayoutContentState);
        reservationDetailObservation = findViewById(R.id.reservationDetailObservation);
        reservationDetailName = findViewById(R.id.reservationDetailName);
        reservationDetailPrec = findViewById(R.id.reservationDetailPrec);
        reservationDetailState = findViewById(R.id.reservationDetailState);
        reservationDetailDate = findViewById(R.id.reservationDetailDate);
        reservationDetailDuration = findViewById(R.id.reservationDetailDuration);
        reservationDetailDescription = findViewById(R.id.reservationDetailDescription);
        deleteButtonDetailRecer = findViewById(R.id.deleteButtonDetailRecer);
        deleteButtonDetailRecer.setOnClickListener(this);
        imagenInstallation = findViewById(R.id.imagenInstallation);
        // Placeholder shown until ImagenInstallation sets a real image.
        imagenInstallation.setImageResource(R.drawable.notimage);
    }

    private void hasPermition(){
        // Runtime permission requests exist only from API 23; on older versions the permission is
        // granted at install time. The value 3 is the request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        3);
            }
        }
    }

    private void ImagenInstallation(String installation) {
        // The cache path combines the account and the installation key. For example, account "12"
        // and installation "5" give <external root>/AppResidentes/instalaciones/12_5.png.
        File downloadimage = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AppResidentes/instalaciones/" + Data.getAccount() + "_" + installation + ".png");
        if (downloadimage.exists()) {
            Bitmap myBitmapIM = BitmapFactory.decodeFile(downloadimage.getAbsolutePath());
            imagenInstallation.setImageBitmap(myBitmapIM);
        } else {
            // The download task gets the target view and the installation key. The URL carries the
            // account and the current token as query parameters.
            DownloadImageTaskInstallations downloadImageTaskInstallations = new DownloadImageTaskInstallations((ImageView) findViewById(R.id.imagenInstallation), installation);
            downloadImageTaskInstallations.execute(Data.getUrlVersion() + "/Aikonweb/GetImagen.aspx?ENTIDAD=INSTALACION&CLAVE=" + installation + "&Cuenta=" + Data.getAccount() + "&TokenResidentes=" + Data.getToken());
        }
    }

    private void getStringIntent() {
        // Concatenating with "" turns a missing extra into the text "null" instead of throwing.
        reservationDetailName.setText("" + getIntent().getStringExtra("name_installation"));
        reservationDetailPrec.setText("" + getIntent().getStringExtra("cost_installation"));
        reservationDetailDescription.setText("" + getIntent().getStringExtra("descrip_reservation"));
        reservationDetailState.setText("" + getIntent().getStringExtra("state_installation"));
        reservationDetailDate.setText("" + getIntent().getStringExtra("date_reservation"));
        reservationDetailDuration.setText("" + getIntent().getStringExtra("durat_reservation"));
        reservationDetailObservation.setText("" + getIntent().getStringExtra("observ_reservation"));
        // The reservation and installation ids are kept in fields for the later delete request and
        // its retries.
        setIdReservation(getIntent().getStringExtra("id_reservation"));
        setInstReservation(getIntent().getStringExtra("inst_reservation"));
        // Must follow setting the state label, because the colour is picked from that label's
        // text.
        statecolorReser();
    }

    private void statecolorReser() {
        // Matches only the exact Spanish labels. Any other state text leaves the background as the
        // layout defines it.
        switch (reservationDetailState.getText().toString()) {
            case "Confirmado":
                linearLayoutContentState.setBackgroundColor(getResources().getColor(R.color.colorStateConfir));
                break;
            case "Pendiente":
                linearLayoutContentState.setBackgroundColor(getResources().getColor(R.color.colorStatePendi));
                break;
            case "Rechazado":
                linearLayoutContentState.setBackgroundColor(getResources().getColor(R.color.colorStateRechazada));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnFailInternet:
                // The offline panel is hidden before the countdown starts; onPostTimeFailInternet
                // hides it again when the countdown ends.
                hideInternet();
                executeProgressTimeFailInternet(this);
                break;
            case R.id.btnFailApp:
                executeProgressTimeFailApp(this);
                break;
            case R.id.deleteButtonDetailRecer:
                // Recorded before the dialog opens, so that any later retry or token refresh
                // reissues the delete.
                setActionPostProgress("Delete");
                DeleteReserv();
                break;
        }
    }

    private void DeleteReserv() {
        // The negative button has a null listener, so it only dismisses the dialog; the delete is
        // sent only from the positive button.
        new AlertDialog.Builder(this)
                .setMessage(R.string.confirm_delete_Reservation)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteReservation(getIdReservation(), getInstReservation());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void deleteReservation(String reserva, String instalacion) {
        // The progress indicator opened here is hidden in onFailure and in each non-exception
        // branch of onResponse.
        showProgress();
        ReservationService.actionReservation(getRequest(reserva, instalacion), new Callback<Resultado>() {
            @Override
            public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                try {
                    // A null body, for instance on a non-2xx reply, throws here and is handled by
                    // the catch below. On "ok", RESULT_OK is returned to the starting activity and
                    // the server's log text is shown as a toast.
                    if (response.body().estado.equals("ok")) {
                        hideProgress();
                        setResult(RESULT_OK);
                        finish();
                        Toast.makeText(ReservationDetailActivity.this, response.body().log, Toast.LENGTH_LONG).show();
                        return;
                    }
                    hideProgress();
                    // Branches on the exact log text. An invalid or expired token asks for a new
                    // one, and this activity's onResponse(TokenResult) then reissues the delete
                    // because the action is "Delete". An invalid resident clears the token and the
                    // logged-in flag and opens LoginActivity in a fresh task. A resident not
                    // enabled for the app is only marked logged out and is given the "NoHabiitado"
                    // extra. Any other text shows a retry toast.
                    switch (response.body().log) {
                        case "Error al obtener entorno de trabajo. Error:Token no válido":
                            setActionPostProgress("Delete");
                            requestToken(ReservationDetailActivity.this);
                            break;
                        case "Error al obtener entorno de trabajo. Error:Token vencido":
                            setActionPostProgress("Delete");
                            requestToken(ReservationDetailActivity.this);
                            break;
                        case "Error al obtener entorno de trabajo. Error:Residente no válido":
                            setActionPostProgress("Delete");
                            hideProgress();
                            Data.saveToken(null);
                            Data.saveLogedIn(false);
                            Intent intemt = new Intent(ReservationDetailActivity.this, LoginActivity.class);
                            intemt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intemt);
                            finish();
                            break;
                        case "Residente no habilitado para usar app":
                            setActionPostProgress("Delete");
                            hideProgress();
                            Data.saveLogedIn(false);
                            Intent intentNoHabilitado = new Intent(ReservationDetailActivity.this, LoginActivity.class);
                            intentNoHabilitado.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                            intentNoHabilitado.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intentNoHabilitado);
                            finish();
                            break;
                        default:
                            hideProgress();
                            setActionPostProgress("Delete");
                            Toast.makeText(ReservationDetailActivity.this, "Error al eliminar la reserva, por favor intente nuevamente.", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    setActionPostProgress("Delete");
                    showFailApp();
                }
            }

            @Override
            public void onFailure(Call<Resultado> call, Throwable t) {
                setActionPostProgress("Delete");
                hideProgress();
                // The offline panel is shown only when the network is unavailable; otherwise this
                // method just hides the progress indicator.
                if (!isNetDisponible()) {
                    showInternet();
                }
            }
        });
    }

    /**
     * Builds
     * {"modo":"B","cuenta":…,"token":…,"oReserva":{"ID":reserva,"instalacionID":instalacion}}. The
     * token is read at call time, so a retry after a refresh sends the new one. Returns null if a
     * JSONException occurs.
     */
    public RequestBody getRequest(String reserva, String instalacion) {
        JSONObject oReserva;
        JSONObject jsonBodyDeleteR = new JSONObject();
        try {
            oReserva = new JSONObject();
            jsonBodyDeleteR.put("modo", "B");
            jsonBodyDeleteR.put("cuenta", Data.getAccount());
            jsonBodyDeleteR.put("token", Data.getToken());
            oReserva.put("ID", reserva);
            oReserva.put("instalacionID", instalacion);
            jsonBodyDeleteR.put("oReserva", oReserva);
        } catch (JSONException e) {
            return null;
        }
        return RequestBody.create(MediaType.parse("application/json"), jsonBodyDeleteR.toString());
    }

    /**
     * Reservation id used by the delete request. It is set from the intent or from the server
     * reply.
     */
    public String getIdReservation() {
        return idReservation;
    }

    public void setIdReservation(String idReservation) {
        this.idReservation = idReservation;
    }

    /**
     * Installation id, used both as the image key and as instalacionID in the delete request.
     */
    public String getInstReservation() {
        return instReservation;
    }

    public void setInstReservation(String instReservation) {
        this.instReservation = instReservation;
    }

    /**
     * Runs when the no-internet countdown ends. A pending "Delete" is retried with the ids already
     * held, a pending "getReservaId" loads the reservation again.
     */
    @Override
    public void onPostTimeFailInternet() {
        // An empty action, the initial value, matches no case, and then nothing is reissued.
        hideInternet();
        switch (getActionPostProgress()) {
            case "Delete":
                deleteReservation(getIdReservation(), getInstReservation());
                break;
            case "getReservaId":
                getReservaId(notTipoId);
                break;
        }
    }

    /**
     * Runs when the app-failure countdown ends. It repeats the pending request like the internet
     * retry.
     */
    @Override
    public void onPostTimeFailApp() {
        hideFailApp();
        switch (getActionPostProgress()) {
            case "Delete":
                deleteReservation(getIdReservation(), getInstReservation());
                break;
            case "getReservaId":
                getReservaId(notTipoId);
                break;
        }
    }

    /**
     * Token-refresh callback for requestToken(this). On "ok" it stores the new token and reissues
     * the request that asked for it: the delete with the saved ids, or the lookup by id. A null
     * body or result throws and lands in the catch, which shows the app-failure screen.
     */
    @Override
    public void onResponse(Call<TokenResult> call, Response<TokenResult> response) {
        try {
            // A null body or a null result throws here and is handled by the catch below. The new
            // token is saved before the pending request is reissued, because both request builders
            // read Data.getToken() when they run.
            if (response.body().getResultado().estado.equals("ok")) {
                Data.saveToken(response.body().getToken());
                switch (getActionPostProgress()) {
                    case "Delete":
                        deleteReservation(getIdReservation(), getInstReservation());
                        break;
                    case "getReservaId":
                        getReservaId(notTipoId);
                        break;
                }
            } else {
                // A refused refresh either sends a resident who is not enabled to LoginActivity
                // with the "NoHabiitado" extra, or shows the app-failure panel for any other log
                // text.
                switch (response.body().getResultado().log) {
                    case "Residente no habilitado para usar app":
                        hideProgress();
                        Data.saveLogedIn(false);
                        Intent intemt = new Intent(ReservationDetailActivity.this, LoginActivity.class);
                        intemt.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                        intemt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intemt);
                        finish();
                        break;
                    default:
                        showFailApp();
                }
            }
        } catch (Exception e) {
            showFailApp();
        }
    }

    @Override
    public void onFailure(Call<TokenResult> call, Throwable t) {
        // Network availability decides which panel appears: the offline panel when there is no
        // connection, the app-failure panel otherwise. Both panels lead back to the pending action
        // through their countdowns.
        if (isNetDisponible()) {
            showFailApp();
        } else {
            showInternet();
        }
    }

    /**
     * Looks up a reservation by its number. The body is {"cuenta":…,"token":…,"idReserva":number},
     * and the token is read on every call, so a lookup reissued after a refresh sends the new
     * token.
     */
    private void getReservaId(int idReserva) {
        showProgress();
        JSONObject reservafJSon = new JSONObject();
        try {
            reservafJSon.put("cuenta", Data.getAccount());
            reservafJSon.put("token", Data.getToken());
            reservafJSon.put("idReserva", idReserva);
        } catch (JSONException e) {
            return;
        }
        RequestBody reservaRB = RequestBody.create(MediaType.parse("application/json"), reservafJSon.toString());
        ReservationService.getReservaId(reservaRB, new Callback<ReservaId<Reservation>>() {
            @Override
            public void onResponse(Call<ReservaId<Reservation>> call, Response<ReservaId<Reservation>> response) {
                // Hidden at once, before the reply is inspected, which covers every outcome
                // including the catch.
                hideProgress();
                try {
                    if (response.body().getResultado().getEstado().equals("ok")) {
                        // Only the first element of the data list is used. An empty or null list
                        // throws, and the catch shows the app-failure panel.
                        List<Reservation> notifSelecDetai = response.body().getData();
                        instReservation = String.valueOf(notTipoId);
                        reservationDetailName.setText("" + notifSelecDetai.get(0).getNameInstalation());
                        reservationDetailPrec.setText("" + notifSelecDetai.get(0).getCost());
                        reservationDetailDescription.setText("" + notifSelecDetai.get(0).getReservationDescri());
                        reservationDetailState.setText("" + notifSelecDetai.get(0).getNameState());
                        reservationDetailDate.setText("" + notifSelecDetai.get(0).getReservatioDate());
                        reservationDetailDuration.setText("" + notifSelecDetai.get(0).getReservationDurat());
                        reservationDetailObservation.setText("" + notifSelecDetai.get(0).getObserReserv());
                        setIdReservation(notifSelecDetai.get(0).getId());
                        // Replaces the value assigned from notTipoId a few lines above with the
                        // installation id sent by the server.
                        setInstReservation(notifSelecDetai.get(0).getReservationInst());
                        statecolorReser();
                        // Runs after the installation id is set, so the image key matches the
                        // reservation just loaded.
                        ImagenInstallation(getInstReservation());
                    } else {
                        // Same log-text mapping as the delete, with the token-refresh cases marked
                        // "getReservaId". Log text matching no case leaves the screen unchanged.
                        switch (response.body().getResultado().getLog()) {
                            case "Error al obtener entorno de trabajo. Error:Token no válido":
                                setActionPostProgress("getReservaId");
                                requestToken(ReservationDetailActivity.this);
                                break;
                            case "Error al obtener entorno de trabajo. Error:Token vencido":
                                setActionPostProgress("getReservaId");
                                requestToken(ReservationDetailActivity.this);
                                break;
                            case "Error al obtener entorno de trabajo. Error:Residente no válido":
                                hideProgress();
                                Data.saveToken(null);
                                Data.saveLogedIn(false);
                                Intent intemt = new Intent(ReservationDetailActivity.this, LoginActivity.class);
                                intemt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intemt);
                                finish();
                                break;
                            case "Residente no habilitado para usar app":
                                hideProgress();
                                Data.saveLogedIn(false);
                                Intent intentNoHabilitado = new Intent(ReservationDetailActivity.this, LoginActivity.class);
                                intentNoHabilitado.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                                intentNoHabilitado.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intentNoHabilitado);
                                finish();
                                break;
                            // If no reservation has that number, the user is sent to HomeActivity
                            // in a fresh task, carrying notTipoId as a String extra.
                            case "No se encontro ninguna reserva":
                                Toast.makeText(ReservationDetailActivity.this,
                                        "No se encontro ninguna reserva con el número: " + idReserva,
                                        Toast.LENGTH_SHORT).show();
                                Intent intentH = new Intent(ReservationDetailActivity.this, HomeActivity.class);
                                intentH.putExtra("notTipoId", String.valueOf(notTipoId));
                                intentH.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intentH);
                                finish();
                                break;
                        }
                    }
                } catch (Exception e) {
                    // Marks the lookup as pending so the app-failure retry loads the reservation
                    // again.
                    setActionPostProgress("getReservaId");
                    showFailApp();
                }
            }

            @Override
            public void onFailure(Call<ReservaId<Reservation>> call, Throwable t) {
                hideProgress();
                setActionPostProgress("getReservaId");
                // With a connection the fault is treated as an app failure; without one the
                // offline panel is shown.
                if (isNetDisponible()) {
                    showFailApp();
                } else {showInternet();}
            }
        });
    }

    /**
     * Holds "", "Delete" or "getReservaId", the only values this class sets; the three reissue
     * switches act only on the last two.
     */
    public String getActionPostProgress() {
        return actionPostProgress;
    }

    public void setActionPostProgress(String actionPostProgress) {
        this.actionPostProgress = actionPostProgress;
    }
}
