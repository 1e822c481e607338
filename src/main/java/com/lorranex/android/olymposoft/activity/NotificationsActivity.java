/*
 * Fetches all of the resident's notifications in one request and shows them in a list; tapping a
 * row opens NotificationActivity with that Notification as an extra. The log of each answer is
 * checked first for token and resident errors. These either fetch a new token through this
 * activity's own TokenResult callbacks and then reload, or send the user back to LoginActivity. An
 * "error" estado shows the empty-list text instead of a list. The "status" intent extra matters
 * only on back press, where "false" opens HomeActivity.
 */
package com.lorranex.android.olymposoft.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.adapter.NotificationAdapter;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.domain.TokenResult;
import com.lorranex.android.olymposoft.interfaces.interfaceProgressTime;
import com.lorranex.android.olymposoft.listener.OnListInteractionListener;
import com.lorranex.android.olymposoft.model.Notification;
import com.lorranex.android.olymposoft.service.NotificationsService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 Muestra la lista de notificaciones recibidas por el residente.*/
public class NotificationsActivity extends OlympoSoftActivity implements OnListInteractionListener, View.OnClickListener, interfaceProgressTime, Callback<TokenResult>{

    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;

    private TextView btnFailInternet;
    private boolean status = true;
    private String actionPostProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notifications);

        getIntent().getStringExtra("status");

        // The list is set up before the first request, because its callback sets the adapter on
        // recyclerView.
        recyclerView = findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        btnFailInternet = findViewById(R.id.btnFailInternet);
        btnFailInternet.setOnClickListener(this);
        findViewById(R.id.btnFailApp).setOnClickListener(this);

        getAllNotifications();
    }

    /**
     * Opens the progress indicator and asks for every notification; each callback path closes it
     * or hands over to the token flow.
     */
    private  void  getAllNotifications(){
        /**
         * Servicio para obtener todos los datos de las notificaciones
         */
        showProgress();
        NotificationsService.requestAllNotifications(new Callback<TablasResult<Notification>>() {
            @Override
            public void onResponse(Call<TablasResult<Notification>> call, Response<TablasResult<Notification>> response) {
                // The indicator is hidden first; the token cases open it again while the new token
                // is fetched.
                hideProgress();
                try {
                    // The log text is matched before estado is read, and texts not listed fall
                    // through to the estado check. A null log makes the String switch throw
                    // NullPointerException, which ends in the catch.
                    switch (response.body().resultado.log){
                        case "Error al obtener entorno de trabajo. Error:Token no válido":
                            showProgress();
                            requestToken(NotificationsActivity.this);
                            break;
                        case "Error al obtener entorno de trabajo. Error:Token vencido":
                            showProgress();
                            requestToken(NotificationsActivity.this);
                            break;
                        // Clears the token and the login flag and restarts the task at
                        // LoginActivity, so Back cannot return here.
                        case "Error al obtener entorno de trabajo. Error:Residente no válido":
                            hideProgress();
                            Data.saveToken(null);
                            Data.saveLogedIn(false);
                            Intent intentNoValido = new Intent(NotificationsActivity.this, LoginActivity.class);
                            intentNoValido.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intentNoValido);
                            finish();
                            break;
                        case "Residente no habilitado para usar app":
                            hideProgress();
                            Data.saveLogedIn(false);
                            Intent intentNoHabilitado = new Intent(NotificationsActivity.this, LoginActivity.class);
                            intentNoHabilitado.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                            intentNoHabilitado.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intentNoHabilitado);
                            finish();
                            break;
                    }
                    // Runs after every case above, because break only leaves the switch. Estado
                    // "error" shows the empty-list text, so an expired-token reply shows it too
                    // until the reload hides it again.
                    if (response.body().resultado.estado.equals("error")) {
                        findViewById(R.id.tv_empty_notification_list).setVisibility(View.VISIBLE);
                    } else {
                    // Any other estado hides the empty text and replaces the adapter with the
                    // received list.
                    findViewById(R.id.tv_empty_notification_list).setVisibility(View.GONE);
                    /**
                     * cargo el recyclerView con la lista obtenida
                     */
                    recyclerView.setAdapter(new NotificationAdapter(response.body().data, NotificationsActivity.this));
                    }
                } catch (Exception e) {
                    // Any exception, including a missing body, shows the failure panel, whose
                    // retry reloads the whole list.
                    setActionPostProgress("allNotification");
                    showFailApp();
                }
            }
            @Override
            public void onFailure(Call<TablasResult<Notification>> call, Throwable t) {
                hideProgress();
                setActionPostProgress("allNotification");
                // With a connection the failure is shown as an app error, otherwise as the
                // no-internet panel.
                if (isNetDisponible()) {
                    showFailApp();
                }else {
                    showInternet();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The activity finishes first; only when the starting intent carried status "false" is
        // HomeActivity started afterwards.
        if (getIntent().getStringExtra("status") != null) {
            if (getIntent().getStringExtra("status").equals("false")) {
                Intent intent = new Intent(this, HomeActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        // Copies a "false" status extra into the saved state; any other value is not saved.
        if ("false".equals(getIntent().getStringExtra("status"))) {
            outState.putString("status", "false");
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        savedInstanceState.getString("status");
    }

    @Override
    public void onListInteraction(Object objeto, int position) {
        /**
         * Enviando la notificación elegida a NotificationActivity para ser mostrada en detalle
         */
        Intent intent = new Intent(this, NotificationActivity.class);
        // The cast needs the adapter to pass Notification objects, and putExtra accepts it only if
        // Notification is Parcelable or Serializable.
        intent.putExtra("notification", (Notification) objeto);
        startActivity(intent);
    }

    @Override
    public void onListInteractionDelete(Object objeto, int position) {
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    /**
     * Same retry buttons as in NotificationSettingsActivity: hide the panel, then start the timed
     * retry with this activity as the callback.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnFailApp:
                /**
                 * Oculto contenido del id failApp en el layout
                 */
                hideFailApp();
                /**
                 * preparo el mensaje antes del progressTime
                 */
                executeProgressTimeFailApp(this);
                break;
            case R.id.btnFailInternet:
                /**
                 * Oculto contenido del id failNet en el layout
                 */
                hideInternet();
                /**
                 * preparo el mensaje antes del progressTime
                 */
                executeProgressTimeFailInternet(this);
                break;
        }
    }

    @Override
    public void onPostTimeFailInternet() {
        // Both retry callbacks hide their panel again and reload the whole list, whatever
        // actionPostProgress holds.
        hideInternet();
        getAllNotifications();
    }

    @Override
    public void onPostTimeFailApp() {
        hideFailApp();
        getAllNotifications();
    }

    @Override
    public void onResponse(Call<TokenResult> call, Response<TokenResult> response) {
        try{
            if (response.body().getResultado().estado.equals("ok"))
            {
                // Only the token is saved here, and the full list is then requested again with it.
                Data.saveToken(response.body().getToken());
                getAllNotifications();
            }else{
                switch (response.body().getResultado().log){
                    case "Residente no habilitado para usar app":
                        hideProgress();
                        Data.saveLogedIn(false);
                        Intent intentNoHabilitado = new Intent(NotificationsActivity.this, LoginActivity.class);
                        intentNoHabilitado.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                        intentNoHabilitado.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intentNoHabilitado);
                        finish();
                        break;
                    // Other token errors end in a toast and open no retry panel.
                    default:
                        Toast.makeText(NotificationsActivity.this, "Lo sentimos, no se pudo obtener el token de sesión.", Toast.LENGTH_SHORT).show();
                        hideProgress();
                }
            }
        }catch (Exception e){
            showFailApp();
        }
    }

    @Override
    public void onFailure(Call<TokenResult> call, Throwable t) {
        // A failed token request shows a panel whose retry reloads the whole list with whatever
        // token is stored.
        hideProgress();
        if (isNetDisponible()) {
            showFailApp();
        }else {
            showInternet();
        }
    }

    public String getActionPostProgress() {
        return actionPostProgress;
    }

    public void setActionPostProgress(String actionPostProgress) {
        this.actionPostProgress = actionPostProgress;
    }
}
