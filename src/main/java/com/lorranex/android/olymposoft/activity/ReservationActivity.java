/*
 * Shows the signed-in resident's reservations in a list. When launched with a notification id, it
 * instead looks up that one reservation and opens its detail screen. It also deletes a reservation
 * after a confirmation dialog. Each of the three server calls (lookup by id, list, delete) writes
 * its own name into actionPostProgress before it requests a token or shows a retry view, so the
 * token callback and both timed-retry callbacks can rerun that same call. Replies are sorted by
 * their log text: token errors start a token request that comes back through this class's own
 * onResponse, and account errors send the user to LoginActivity in a cleared task.
 */
package com.lorranex.android.olymposoft.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.consts.RequestConst;
import com.lorranex.android.olymposoft.adapter.ReservationAdapter;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.ReservaId;
import com.lorranex.android.olymposoft.domain.Resultado;
import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.domain.TokenResult;
import com.lorranex.android.olymposoft.interfaces.interfaceProgressTime;
import com.lorranex.android.olymposoft.listener.OnListInteractionListener;
import com.lorranex.android.olymposoft.model.Reservation;
import com.lorranex.android.olymposoft.service.ReservationService;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements Callback<TokenResult> so that the activity itself can be passed to requestToken; its
 * onResponse and onFailure at the bottom handle the token reply, separate from the anonymous
 * callbacks of each reservation call.
 */
public class ReservationActivity extends OlympoSoftActivity implements OnListInteractionListener, View.OnClickListener, interfaceProgressTime, Callback<TokenResult> {

    /**
     * Name of the call to rerun after a token refresh or a timed retry; it must equal one of the
     * case labels in the three dispatch switches, otherwise the retry does nothing.
     */
    private String actionPostProgress = "";
    private TextView btnFailInternet, btnFailApp;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Set from the last successful list fetch and shrunk in place by deleteReservation; it stays
     * null until the list call succeeds.
     */
    private List<Reservation> reservations;
    /**
     * Kept in a field rather than a local so that a retry after a token refresh or a failure view
     * can repeat the same deletion; every dispatcher skips deletion while it is null.
     */
    private Reservation reservationToDelete = null;
    /**
     * Parsed from the launch extra and stays 0 without one; reused by each retry of getReservaId
     * and in the "not found" toast.
     */
    private int notificationId = 0;
    private boolean isBack = false;

    /**
     * This method is called when the activity is initially created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        recyclerView = findViewById(R.id.list);
        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip
        // relayout of itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        btnFailInternet = findViewById(R.id.btnFailInternet);
        btnFailInternet.setOnClickListener(this);
        btnFailApp = findViewById(R.id.btnFailApp);
        btnFailApp.setOnClickListener(this);

        String notificationExtra = getIntent().getStringExtra("notificationId"); //Obtenemos el dato
        // A notification launch goes straight to the single-reservation lookup; any other launch
        // loads the full list.
        if (notificationExtra != null) {
            // The extra must be a decimal integer string; parseInt throws NumberFormatException
            // otherwise and nothing here catches it.
            notificationId = Integer.parseInt(notificationExtra);
            getReservaId(notificationId);
        } else
            actionReservationService();
        final FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ReservationActivity.this, InstallActivity.class);
                // Uses the same request code as the detail screen, so a RESULT_OK from the install
                // screen also triggers the recreate in onActivityResult.
                startActivityForResult(intent, RequestConst.SELECT_RESERVATIONS);
            }
        });

    }

    @Override
    public void onBackPressed() {
        // The superclass call finishes this activity first; the branch below only adds a fallback
        // destination.
        super.onBackPressed();
        // With no activity beneath this one in the task, backing out would leave the app, so
        // HomeActivity is started in a fresh task with the "notTipoId" extra set to "misReservas".
        if (isTaskRoot()) {
            Intent intent = new Intent(ReservationActivity.this, HomeActivity.class);
            intent.putExtra("notTipoId", "misReservas");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Fetches one reservation by id and opens ReservationDetailActivity for the first item of the
     * reply; on the "not found" reply it falls back to the full list.
     */
    private void getReservaId(int idReserva) {
        showProgress();
        JSONObject credentialsJson = new JSONObject();
        try {

            credentialsJson.put("cuenta", Data.getAccount());
            credentialsJson.put("token", Data.getToken());
            credentialsJson.put("idReserva", idReserva);
        } catch (JSONException e) {
            // A JSON build failure sends no request.
            return;
        }

        ReservationService.getReservaId(RequestBody.create(MediaType.parse("application/json"),
                credentialsJson.toString()), new Callback<ReservaId<Reservation>>() {
            @Override
            public void onResponse(Call<ReservaId<Reservation>> call, Response<ReservaId<Reservation>> response) {
                // Progress is hidden on every response before the body is inspected, because most
                // branches below either leave the screen or show a toast.
                hideProgress();
                try {
                    // A null body, or an "ok" reply whose data list is empty, throws here or at
                    // get(0); the catch below then records the action and shows the app-failure
                    // view.
                    if (response.body().getResultado().getEstado().equals("ok")) {
                        List<Reservation> reservas = response.body().getData();
                        // Uses the same extra keys as onListInteraction, so the detail screen
                        // receives identical data whether it was opened from a notification or
                        // from a list tap.
                        Intent intent = new Intent(ReservationActivity.this, ReservationDetailActivity.class);
                        intent.putExtra("name_installation", reservas.get(0).getNameInstalation());
                        intent.putExtra("cost_installation", reservas.get(0).getCost());
                        intent.putExtra("state_installation", reservas.get(0).getNameState());
                        intent.putExtra("date_reservation", reservas.get(0).getReservatioDate());
                        intent.putExtra("durat_reservation", reservas.get(0).getReservationDurat());
                        intent.putExtra("descrip_reservation", reservas.get(0).getReservationDescri());
                        intent.putExtra("id_reservation", reservas.get(0).getId());
                        intent.putExtra("inst_reservation", reservas.get(0).getReservationInst());
                        intent.putExtra("observ_reservation", reservas.get(0).getObserReserv());
                        startActivityForResult(intent, RequestConst.SELECT_RESERVATIONS);
                    } else {
                        // Only these exact log strings are acted on; any other non-ok log matches
                        // no case, and the user keeps the screen with progress hidden.
                        switch (response.body().getResultado().getLog()) {
                            case "Número de cuenta no valido":
                                Toast.makeText(ReservationActivity.this, "Número de cuenta no valido", Toast.LENGTH_SHORT).show();
                                break;
                            case "Error al obtener entorno de trabajo. Error:Token no válido":
                                // Recording the action first lets the token onResponse rerun
                                // getReservaId with the same notificationId once a new token is
                                // saved.
                                setActionPostProgress("getReservaId");
                                requestToken(ReservationActivity.this);
                                break;
                            case "Error al obtener entorno de trabajo. Error:Token vencido":
                                setActionPostProgress("getReservaId");
                                requestToken(ReservationActivity.this);
                                break;
                            case "No se encontro ninguna reserva":
                                Toast.makeText(ReservationActivity.this, "No se encontro ninguna reserva con el número:" + notificationId, Toast.LENGTH_SHORT).show();
                                // Example: notification id 57 with no matching reservation shows
                                // the toast ending in 57, then loads the normal list.
                                actionReservationService();
                                break;
                            case "Error al obtener entorno de trabajo. Error:Residente no válido":
                                hideProgress();
                                // An invalid resident clears both the stored token and the login
                                // flag before the task is cleared and login is shown.
                                Data.saveToken(null);
                                Data.saveLogedIn(false);
                                Intent intentNoValido = new Intent(ReservationActivity.this, LoginActivity.class);
                                intentNoValido.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intentNoValido);
                                finish();
                                break;
                            case "Residente no habilitado para usar app":
                                hideProgress();
                                // Unlike the invalid-resident case, the token is kept and only the
                                // login flag is cleared; the extra lets the login screen show the
                                // reason.
                                Data.saveLogedIn(false);
                                Intent intentNoHabilitado = new Intent(ReservationActivity.this, LoginActivity.class);
                                intentNoHabilitado.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                                intentNoHabilitado.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intentNoHabilitado);
                                finish();
                                break;
                        }
                    }
                } catch (Exception e) {
                    setActionPostProgress("getReservaId");
                    showFailApp();
                }
            }

            @Override
            public void onFailure(Call<ReservaId<Reservation>> call, Throwable t) {
                hideProgress();
                // The action is recorded before either failure view appears, so its retry button
                // reruns this lookup.
                setActionPostProgress("getReservaId");
                // Picks the app-failure view when a network is available and the no-internet view
                // otherwise.
                if (isNetDisponible())
                    showFailApp();
                else
                    showInternet();
            }
        });
    }

    /**
     * Loads all reservations into the RecyclerView, or shows the empty-list message when the reply
     * is an error or carries no data.
     */
    private void actionReservationService() {
        showProgress();
        ReservationService.request(new Callback<TablasResult<Reservation>>() {

            @Override
            public void onResponse(Call<TablasResult<Reservation>> call, Response<TablasResult<Reservation>> response) {
                try {
                    // Session and account errors are checked first; for the two cases that finish
                    // the activity, the estado check below still runs against the same body.
                    switch (response.body().resultado.log) {
                        case "Error al obtener entorno de trabajo. Error:Residente no válido":
                            hideProgress();
                            Data.saveToken(null);
                            Data.saveLogedIn(false);
                            Intent intentNoValido = new Intent(ReservationActivity.this, LoginActivity.class);
                            intentNoValido.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intentNoValido);
                            finish();
                            break;
                        case "Error al obtener entorno de trabajo. Error:Token no válido":
                            setActionPostProgress("actionReservationService");
                            requestToken(ReservationActivity.this);
                            break;
                        case "Error al obtener entorno de trabajo. Error:Token vencido":
                            setActionPostProgress("actionReservationService");
                            requestToken(ReservationActivity.this);
                            break;
                        case "Residente no habilitado para usar app":
                            hideProgress();
                            Data.saveLogedIn(false);
                            Intent intentNoHabilitado = new Intent(ReservationActivity.this, LoginActivity.class);
                            intentNoHabilitado.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                            intentNoHabilitado.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intentNoHabilitado);
                            finish();
                            break;
                    }
                    // estado equal to "error" or a null data list both count as "nothing to show".
                    if (response.body().resultado.estado.equals("error") || response.body().data == null) {
                        hideProgress();
                        findViewById(R.id.tv_empty_Recervation_list).setVisibility(View.VISIBLE);
                    } else {
                        hideProgress();
                        findViewById(R.id.tv_empty_Recervation_list).setVisibility(View.GONE);
                        reservations = response.body().data;
                        // A new adapter is built each time over the fetched list, with this
                        // activity passed in as the OnListInteractionListener.
                        recyclerView.setAdapter(new ReservationAdapter(reservations, ReservationActivity.this));

                        // A non-null but empty list still installs the adapter and also shows the
                        // empty message.
                        if (response.body().data.size() == 0)
                            findViewById(R.id.tv_empty_Recervation_list).setVisibility(View.VISIBLE);
                    }

                } catch (Exception e) {
                    setActionPostProgress("actionReservationService");
                    showFailApp();
                }
            }
            @Override
            public void onFailure(Call<TablasResult<Reservation>> call, Throwable t) {
                hideProgress();
                setActionPostProgress("actionReservationService");
                if (isNetDisponible())
                    showFailApp();
                else
                    showInternet();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from a screen started with SELECT_RESERVATIONS triggers a reload;
        // cancels and other codes leave the list as it is.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RequestConst.SELECT_RESERVATIONS && resultCode == RESULT_OK) {
            // recreate rebuilds the activity with the same launch intent, so a notification launch
            // repeats getReservaId and a normal launch reloads the list.
            recreate();
        }
    }

    @Override
    public void onListInteraction(Object object, int position) {
        // The adapter must pass a Reservation; any other object throws ClassCastException here.
        Reservation selected = (Reservation) object;
        Intent intent = new Intent(ReservationActivity.this, ReservationDetailActivity.class);
        intent.putExtra("name_installation", selected.getNameInstalation());
        intent.putExtra("cost_installation", selected.getCost());
        intent.putExtra("state_installation", selected.getNameState());
        intent.putExtra("date_reservation", selected.getReservatioDate());
        intent.putExtra("durat_reservation", selected.getReservationDurat());
        intent.putExtra("descrip_reservation", selected.getReservationDescri());
        intent.putExtra("id_reservation", selected.getId());

        intent.putExtra("inst_reservation", selected.getReservationInst());
        intent.putExtra("observ_reservation", selected.getObserReserv());
        startActivityForResult(intent, RequestConst.SELECT_RESERVATIONS);
    }

    @Override
    public void onListInteractionDelete(Object object, int position) {
        // Stored before the dialog opens because the positive-button listener reads the field only
        // when it is clicked.
        reservationToDelete = (Reservation) object;
        new AlertDialog.Builder(this)
                .setMessage(R.string.confirm_delete_Reservation)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteReservation(reservationToDelete);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Sends the delete request for one reservation and, if the server does not report an error,
     * removes it from the local list and redraws.
     */
    private void deleteReservation(final Reservation item) {
        showProgress();
        ReservationService.actionReservation(getRequest(item.getId(), item.getReservationInst()), new Callback<Resultado>() {
            @Override
            public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                try {
                    // Any estado other than "error" counts as success, and the server's log text
                    // is shown as the confirmation toast.
                    if (!response.body().estado.equals("error")) {
                        hideProgress();
                        Toast.makeText(ReservationActivity.this, response.body().log, Toast.LENGTH_LONG).show();
                        // remove(Object) matches by equals; the item comes from the adapter built
                        // over this same list, so the list is already loaded.
                        reservations.remove(item);
                        // A fresh adapter is set rather than notifying the old one, so the list
                        // redraws from position 0.
                        recyclerView.setAdapter(new ReservationAdapter(reservations, ReservationActivity.this));
                        if (reservations.size() == 0)
                            findViewById(R.id.tv_empty_Recervation_list).setVisibility(View.VISIBLE);
                    }
                    // The log switch runs on success too. Example: estado "ok" with a plain
                    // success log matches no named case, and default skips its error branch, so
                    // only the toast and removal above take effect.
                    switch (response.body().log) {
                        case "Error al obtener entorno de trabajo. Error:Residente no válido":
                            hideProgress();
                            Data.saveToken(null);
                            Data.saveLogedIn(false);
                            Intent intentNoValido = new Intent(ReservationActivity.this, LoginActivity.class);
                            intentNoValido.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intentNoValido);
                            finish();
                            break;
                        case "Error al obtener entorno de trabajo. Error:Token no válido":
                            setActionPostProgress("deleteReservation");
                            requestToken(ReservationActivity.this);
                            break;
                        case "Error al obtener entorno de trabajo. Error:Token vencido":
                            setActionPostProgress("deleteReservation");
                            requestToken(ReservationActivity.this);
                            break;
                        case "Residente no habilitado para usar app":
                            hideProgress();
                            Data.saveLogedIn(false);
                            Intent intentNoHabilitado = new Intent(ReservationActivity.this, LoginActivity.class);
                            intentNoHabilitado.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                            intentNoHabilitado.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intentNoHabilitado);
                            finish();
                            break;
                        default:
                            // Any other refusal is shown as the server words it.
                            if (response.body().estado.equals("error")) {
                                hideProgress();
                                Toast.makeText(ReservationActivity.this, response.body().log, Toast.LENGTH_LONG).show();
                            }
                            break;
                    }
                } catch (Exception e) {
                    // A null body throws before either branch and ends here, which arranges a
                    // retry of the same deletion.
                    setActionPostProgress("deleteReservation");
                    showFailApp();
                }
            }

            @Override
            public void onFailure(Call<Resultado> call, Throwable t) {
                hideProgress();
                setActionPostProgress("deleteReservation");
                if (isNetDisponible())
                    showFailApp();
                else
                    showInternet();
            }
        });
    }

    /**
     * Builds the delete body with "modo" set to "B", the stored account and token, and an
     * "oReserva" object holding the reservation and installation ids. It returns null if JSON
     * building fails.
     */
    public RequestBody getRequest(String reservationId, String installationId) {
        JSONObject oReserva = new JSONObject();
        JSONObject postJson = new JSONObject();
        try {
            postJson.put("modo", "B");
            postJson.put("cuenta", Data.getAccount());
            postJson.put("token", Data.getToken());
            oReserva.put("ID", reservationId);
            oReserva.put("instalacionID", installationId);
            postJson.put("oReserva", oReserva);

        } catch (JSONException e) {
            return null;
        }
        // The body is the JSON text sent with the application/json media type.
        return RequestBody.create(MediaType.parse("application/json"), postJson.toString());
    }

    @Override
    public void onClick(View view) {
        // Each fail button hides its own view before starting its timed retry.
        switch (view.getId()) {
            case R.id.btnFailInternet:
                // This activity is passed as the interfaceProgressTime, whose
                // onPostTimeFailInternet reruns the call named in actionPostProgress.
                hideInternet();
                executeProgressTimeFailInternet(this);
                break;
            case R.id.btnFailApp:
                hideFailApp();
                executeProgressTimeFailApp(this);
                break;
            default:
                break;
        }
    }

    public String getActionPostProgress() {
        return actionPostProgress;
    }

    /**
     * Called on every token-error, catch and onFailure path of the three server calls, just before
     * the retry is arranged.
     */
    public void setActionPostProgress(String actionPostProgress) {
        this.actionPostProgress = actionPostProgress;
    }

    /**
     * Reruns the recorded call once the timed progress started from the no-internet button
     * completes.
     */
    @Override
    public void onPostTimeFailInternet() {
        switch (getActionPostProgress()) {
            case "getReservaId":
                getReservaId(notificationId);
                break;
            case "actionReservationService":
                actionReservationService();
                break;
            case "deleteReservation":
                // Skips the retry while no reservation has been chosen for deletion.
                if (reservationToDelete != null)
                    deleteReservation(reservationToDelete);
                break;
        }
    }

    /**
     * Same dispatch as onPostTimeFailInternet; a new retryable call needs a case here, there, and
     * in onResponse below.
     */
    @Override
    public void onPostTimeFailApp() {
        switch (getActionPostProgress()) {
            case "getReservaId":
                getReservaId(notificationId);
                break;
            case "actionReservationService":
                actionReservationService();
                break;
            case "deleteReservation":
                if (reservationToDelete != null)
                    deleteReservation(reservationToDelete);
                break;
        }
    }

    /**
     * Handles the token reply started by requestToken from any of the three calls.
     */
    @Override
    public void onResponse(Call<TokenResult> call, Response<TokenResult> response) {
        try {
            if (response.body().getResultado().estado.equals("ok")) {
                // The new token is saved before the rerun, because each request reads
                // Data.getToken() when its body is built.
                Data.saveToken(response.body().getToken());
                switch (getActionPostProgress()) {

                    case "getReservaId":
                        getReservaId(notificationId);
                        break;
                    case "actionReservationService":
                        actionReservationService();
                        break;
                    case "deleteReservation":
                        if (reservationToDelete != null)
                            deleteReservation(reservationToDelete);
                        break;
                }
            } else {
                // Of the non-ok replies, only the not-enabled resident is handled by name; every
                // non-ok reply then reaches showFailApp below.
                switch (response.body().getResultado().log) {
                    case "Residente no habilitado para usar app":
                        hideProgress();
                        Data.saveLogedIn(false);
                        Intent intentNoHabilitado = new Intent(this, LoginActivity.class);
                        intentNoHabilitado.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                        intentNoHabilitado.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intentNoHabilitado);
                        finish();
                        break;
                }
                // actionPostProgress still names the original call, so the failure view's retry
                // reruns that call with the old token rather than requesting a token again.
                showFailApp();
            }
        } catch (Exception e) {
            // A null body or missing result lands here and shows the app-failure view without
            // changing the recorded action.
            showFailApp();
        }
    }

    @Override
    public void onFailure(Call<TokenResult> call, Throwable t) {
        // Unlike the other onFailure handlers, this one neither hides progress nor records an
        // action; the one recorded before requestToken stays, so a retry reruns the original call.
        if (isNetDisponible())
            showFailApp();
        else
            showInternet();
    }
}
