/*
 * Loads the resident's stored notification settings, then the list of notification types, and
 * shows the types in a list whose switches report back through onCheckedChangeListener. On back
 * press it posts the switches changed in this visit to the server. The two loads are chained:
 * getTypeNotification starts only after the settings request returns "ok", and the adapter
 * receives both lists. Each failing step records its name in actionPostProgress, so the retry
 * buttons, the retry timers and a refreshed token all rerun that same step. Server logs for a bad
 * or expired token call requestToken, whose answer arrives in this activity's own onResponse and
 * onFailure.
 */
package com.lorranex.android.olymposoft.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.adapter.TypeNotificationAdapter;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.Resultado;
import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.domain.TokenResult;
import com.lorranex.android.olymposoft.interfaces.interfaceProgressTime;
import com.lorranex.android.olymposoft.listener.OnCheckedChangeListener;
import com.lorranex.android.olymposoft.model.NotificationSetting;
import com.lorranex.android.olymposoft.model.TypeNotification;
import com.lorranex.android.olymposoft.service.NotificationsSettingsService;
import com.lorranex.android.olymposoft.service.TypeNotificationService;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
Muestra la lista de tipos de notificación y permite elegir cuáles recibir.
 **/

public class NotificationSettingsActivity extends OlympoSoftActivity implements OnCheckedChangeListener, View.OnClickListener, interfaceProgressTime, Callback<TokenResult>{

    /**
     * Retry button of the no-connection panel; its click hides the panel and starts
     * executeProgressTimeFailInternet with this activity as the callback.
     */
    private TextView btnFailInternet;

    /**
     * Types returned by TypeNotificationService, from which the adapter is built; stays null until
     * that request returns "ok".
     */
    private List<TypeNotification> typeNotifications;

    /**
     * Settings already stored on the server, copied from the first response and passed to the
     * adapter through getNotificationSettings() together with the types; null until the first
     * request succeeds.
     */
    private ArrayList<NotificationSetting> notificationSettings;

    //layout sobre el que se verán los datos de (NotificationSettings)notificationSetting
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;

    /**
     * Name of the request to repeat after a failure or a token refresh:
     * "NotificationsSettingsService" or "TypeNotificationService". Any other value, including the
     * initial empty string, makes both onPostTime callbacks do nothing.
     */
    private String actionPostProgress = "";

    //aqui se van añadiendo todos los settings a notificar de las especificaciones
    private ArrayList<NotificationSetting> notificationSettingArrayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification_settings);

        // The list and the retry buttons are set up before the first request, because its
        // callbacks set the adapter on recyclerView and show the fail panels.
        recyclerView = findViewById(R.id.list);
        // Tells RecyclerView that item changes never change its own size, so it can skip measuring
        // itself again when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        btnFailInternet = findViewById(R.id.btnFailInternet);
        btnFailInternet.setOnClickListener(this);
        findViewById(R.id.btnFailApp).setOnClickListener(this);

        // Must exist before the adapter can call onCheckedChangeListener; it starts empty, so only
        // switches toggled in this visit are sent on back press.
        notificationSettingArrayList = new ArrayList<>();
        getNotificationSettingService();
    }

    /**
     * Opens the progress indicator and asks for the stored settings; on success it hands over to
     * getTypeNotification without hiding the indicator, which stays up until the types arrive or a
     * step fails.
     */
    private void getNotificationSettingService() {
        showProgress();

        NotificationsSettingsService.requestNotificationsSettings(new Callback<TablasResult<NotificationSetting>>() {
            @Override
            public void onResponse(Call<TablasResult<NotificationSetting>> call, Response<TablasResult<NotificationSetting>> response) {

                try {
                    // A missing body or resultado throws here and lands in the catch below, which
                    // shows the failure panel.
                    if (response.body().resultado.estado.equals("ok")) {
                        // Rebuilt on each successful call, so a retry does not keep entries from
                        // an earlier response.
                        notificationSettings = new ArrayList<>();
                        for (NotificationSetting n : response.body().data) {
                            notificationSettings.add(n);
                        }

                        getTypeNotification();

                    } else {
                        // Recorded before the switch, so a token refresh or a retry reruns this
                        // settings request rather than the type request.
                        setActionPostProgress("NotificationsSettingsService");
                        /**
                         * Muestro mensaje de error
                         */
                        switch (response.body().resultado.log) {
                            // Both token errors ask for a new token while the progress indicator
                            // stays visible; the TokenResult callbacks at the end of this class
                            // carry the flow on.
                            case "Error al obtener entorno de trabajo. Error:Token no válido":
                                requestToken(NotificationSettingsActivity.this);
                                break;
                            case "Error al obtener entorno de trabajo. Error:Token vencido":
                                requestToken(NotificationSettingsActivity.this);
                                break;
                            // An invalid resident loses both the stored token and the login flag,
                            // and the task is restarted at LoginActivity, so Back cannot return to
                            // this screen.
                            case "Error al obtener entorno de trabajo. Error:Residente no válido":
                                hideProgress();
                                Data.saveToken(null);
                                Data.saveLogedIn(false);
                                Intent intentNoValido = new Intent(NotificationSettingsActivity.this, LoginActivity.class);
                                intentNoValido.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intentNoValido);
                                finish();
                                break;
                            // Unlike the invalid-resident case the token is kept; only the login
                            // flag is cleared, and the reason goes to LoginActivity under the
                            // extra key "NoHabiitado".
                            case "Residente no habilitado para usar app":
                                hideProgress();
                                Data.saveLogedIn(false);
                                Intent intentNoHabilitado = new Intent(NotificationSettingsActivity.this, LoginActivity.class);
                                intentNoHabilitado.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                                intentNoHabilitado.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intentNoHabilitado);
                                finish();
                                break;
                                // Any other log text shows the failure panel, whose retry repeats
                                // this request.
                                default:
                                    showFailApp();
                        }
                    }
                } catch (Exception e) {
                    // Any exception while reading the response, including a missing body, also
                    // marks this request for retry.
                    setActionPostProgress("NotificationsSettingsService");
                    showFailApp();
                }
            }

            @Override
            public void onFailure(Call<TablasResult<NotificationSetting>> call, Throwable t) {
                // The indicator is hidden before a panel is chosen: with a connection the failure
                // is shown as an app error, without one the no-internet panel appears.
                setActionPostProgress("NotificationsSettingsService");
                hideProgress();
                if (isNetDisponible()) {
                    showFailApp();
                }else {
                    showInternet();
                }
            }
        });
    }

    /**
     * Read when the adapter is built in getTypeNotification; returns null until the settings
     * request has succeeded.
     */
    public ArrayList<NotificationSetting> getNotificationSettings() {
        return notificationSettings;
    }

    public void setNotificationSettings(ArrayList<NotificationSetting> notificationSettings) {
        this.notificationSettings = notificationSettings;
    }

    /**
     * Second step of the load; reached only from a successful settings response or from a retry
     * that names "TypeNotificationService".
     */
    private void getTypeNotification() {

        /**
         * Servicio utilizado para obtener todos los tipos de notificación
         */

        TypeNotificationService.request(new Callback<TablasResult<TypeNotification>>() {
            @Override
            public void onResponse(Call<TablasResult<TypeNotification>> call, Response<TablasResult<TypeNotification>> response) {
                try {
                    if (response.body().resultado.estado.equals("ok")) {
                        // On the success path the indicator is hidden only here, closing the one
                        // opened in getNotificationSettingService.
                        hideProgress();

                        typeNotifications = response.body().data;

                        // An empty type list shows the empty-state text, but the adapter is still
                        // set, with no rows.
                        if (response.body().data.size() == 0) {
                            findViewById(R.id.tv_empty_itemsNotification_list).setVisibility(View.VISIBLE);
                        }

                        // The adapter gets this activity as its switch listener, so each toggle
                        // reaches onCheckedChangeListener.
                        recyclerView.setAdapter(new TypeNotificationAdapter(typeNotifications, NotificationSettingsActivity.this, getNotificationSettings()));

                    } else {

                        // Marks only the type request for retry, so a refreshed token repeats this
                        // step and keeps the settings already loaded.
                        setActionPostProgress("TypeNotificationService");
                        /**
                         * Muestro mensaje de error
                         */
                        switch (response.body().resultado.log) {
                            case "Error al obtener entorno de trabajo. Error:Token no válido":
                                requestToken(NotificationSettingsActivity.this);
                                break;
                            case "Error al obtener entorno de trabajo. Error:Token vencido":
                                requestToken(NotificationSettingsActivity.this);
                                break;
                            case "Error al obtener entorno de trabajo. Error:Residente no válido":
                                hideProgress();
                                Data.saveToken(null);
                                Data.saveLogedIn(false);
                                Intent intentNoValido = new Intent(NotificationSettingsActivity.this, LoginActivity.class);
                                intentNoValido.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intentNoValido);
                                finish();
                                break;
                            case "Residente no habilitado para usar app":
                                hideProgress();
                                Data.saveLogedIn(false);
                                Intent intentNoHabilitado = new Intent(NotificationSettingsActivity.this, LoginActivity.class);
                                intentNoHabilitado.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                                intentNoHabilitado.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intentNoHabilitado);
                                finish();
                                break;

                            // Unlike the settings request, an unknown error here shows the server
                            // log text as a toast and opens no retry panel.
                            default:
                                Toast.makeText(NotificationSettingsActivity.this, "" + response.body().resultado.log, Toast.LENGTH_SHORT).show();
                                hideProgress();
                        }

                    }
                } catch (Exception e) {
                    // Exceptions, including a missing body, open the failure panel with this step
                    // marked for retry.
                    setActionPostProgress("TypeNotificationService");
                    showFailApp();
                }
            }

            @Override
            public void onFailure(Call<TablasResult<TypeNotification>> call, Throwable t) {
                hideProgress();

                setActionPostProgress("TypeNotificationService");
                if (isNetDisponible()) {
                    showFailApp();
                }else {
                    showInternet();
                }
            }
        });
    }

    //al salir envía al servidor la configuración elegida
    @Override
    public void onBackPressed() {
        // super.onBackPressed() runs first and finishes the activity; the save request is started
        // afterwards and its answer comes back asynchronously.
        super.onBackPressed();
        updateNotificationSetting();
    }

    /*
    Envía la configuración de notificaciones elegida
     */
    public void updateNotificationSetting() {

        try {

            // The body has the form {"modo":"M","cuenta":...,"token":...,"oObj":[...]}; it is
            // built with org.json and sent as application/json.
            JSONObject jsonObjetoSg = new JSONObject();
            jsonObjetoSg.put("modo", "M");


            jsonObjetoSg.put("cuenta", Data.getAccount());
            jsonObjetoSg.put("token", Data.getToken());

            JSONObject jsonObjetoHj;
            JSONArray jsonArray = new JSONArray();


            for (NotificationSetting u : notificationSettingArrayList) {
                jsonObjetoHj = new JSONObject();

                jsonObjetoHj.put("ResidenteCodigo", u.getResidente());
                jsonObjetoHj.put("TipoNotificacionCodigo", u.getNotificacion());
                jsonObjetoHj.put("Valor", u.getRecibe());


                jsonArray.put(jsonObjetoHj);
            }

            jsonObjetoSg.put("oObj", jsonArray);

            NotificationsSettingsService.actionNotificationsSettings(
                    RequestBody.create(MediaType.parse("application/json"), jsonObjetoSg.toString()),

                    new Callback<Resultado>() {
                        @Override
                        public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                            try {
                                // Only estado "error" is handled; any other estado counts as saved
                                // and shows nothing. A missing body throws and ends in the catch
                                // toast.
                                if (response.body().estado.equals("error")) {
                                    switch (response.body().log) {
                                        // A disabled resident is sent to LoginActivity as in the
                                        // load callbacks; every other error only reports that the
                                        // changes were not saved.
                                        case "Residente no habilitado para usar app":
                                            hideProgress();
                                            Data.saveLogedIn(false);
                                            Intent intentNoHabilitado = new Intent(NotificationSettingsActivity.this, LoginActivity.class);
                                            intentNoHabilitado.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                                            intentNoHabilitado.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intentNoHabilitado);
                                            finish();
                                            break;

                                        default:
                                            Toast.makeText(NotificationSettingsActivity.this, "No se guardaron los cambios realizados.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (Exception e) {
                                Toast.makeText(NotificationSettingsActivity.this, "No se guardaron los cambios realizados.", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<Resultado> call, Throwable t) {
                            Toast.makeText(NotificationSettingsActivity.this, "No se guardaron los cambios realizados.", Toast.LENGTH_SHORT).show();
                        }
                    }
            );
        } catch (Exception e) {
            // JSONObject.put can throw JSONException; it is caught here with any other error and
            // shown in a long toast with its message.
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Metodo utilizado para obtener si el switch esta en prendido o apagado
     */
    @Override
    public void onCheckedChangeListener(Object objeto, int position, Boolean accion) {
        // The adapter passes the row's TypeNotification as the object, and position is not used;
        // any other object type makes the cast throw ClassCastException.
        TypeNotification typeNotification = (TypeNotification) objeto;



        // The resident code is the stored document string, which must parse as an int, or
        // Integer.parseInt throws NumberFormatException.
        String document = Data.getDocument();

        // Drops the earlier entry for this type so the latest value wins. Because every add below
        // follows this removal, the list holds at most one entry per type code. Example: switching
        // type 5 on and then off leaves one entry for type 5 with "N".
        for (int i = 0; i < notificationSettingArrayList.size(); i++) {
            if (notificationSettingArrayList.get(i).getNotificacion() == Integer.parseInt(typeNotification.getIdTypeNoti())) {
                notificationSettingArrayList.remove(i);
            }
        }


        NotificationSetting s = new NotificationSetting();
        s.setResidente(Integer.parseInt(document));
        s.setNotificacion(Integer.parseInt(typeNotification.getIdTypeNoti()));

        // true stores "S" and false stores "N"; accion is unboxed here, so it must not be null.
        if (accion != false) {
            s.setRecibe("S");
        } else {
            s.setRecibe("N");
        }




        notificationSettingArrayList.add(s);

    }


    /**
     * Both buttons hide their panel and start a timed retry with this activity as the callback;
     * the matching onPostTime method then reruns the step named in actionPostProgress.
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
        // Reruns the step recorded at failure; showProgress is needed for the type request, which
        // does not open the indicator itself.
        switch (getActionPostProgress()) {
            case "NotificationsSettingsService":
                showProgress();
                getNotificationSettingService();
                break;
            case "TypeNotificationService":
                showProgress();
                getTypeNotification();
                break;

        }
    }

    @Override
    public void onPostTimeFailApp() {
        // Same dispatch as onPostTimeFailInternet; it is also called directly after a token
        // refresh succeeds.
        switch (getActionPostProgress()) {
            case "NotificationsSettingsService":
                showProgress();
                getNotificationSettingService();
                break;
            case "TypeNotificationService":
                showProgress();
                getTypeNotification();
                break;

        }
    }

    public String getActionPostProgress() {
        return actionPostProgress;
    }

    public void setActionPostProgress(String actionPostProgress) {
        this.actionPostProgress = actionPostProgress;
    }

    /**
     * Answer to requestToken(this). On "ok" it stores the new token and version URL and repeats the
     * pending load.
     */
    @Override
    public void onResponse(Call<TokenResult> call, Response<TokenResult> response) {
        try{
            if (response.body().getResultado().estado.equals("ok"))
            {
                // The token is saved before the retry, so the repeated request uses the new one.
                Data.saveToken(response.body().getToken());
                Data.saveUrlVersion(response.body().getUrlVersion());
                onPostTimeFailApp();
            }else{
                switch (response.body().getResultado().log){
                    case "Residente no habilitado para usar app":
                        hideProgress();
                        Data.saveLogedIn(false);
                        Intent intentNoHabilitado = new Intent(NotificationSettingsActivity.this, LoginActivity.class);
                        intentNoHabilitado.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                        intentNoHabilitado.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intentNoHabilitado);
                        finish();
                        // sigue en default

                        default:
                            showFailApp();
                }
            }
        }catch (Exception e){
            // Any exception while reading the token answer shows the failure panel;
            // actionPostProgress still names the step to retry.
            showFailApp();
        }
    }

    @Override
    public void onFailure(Call<TokenResult> call, Throwable t) {
        // The retry repeats the load set in actionPostProgress before the token was asked for.
        hideProgress();
        if (isNetDisponible()) {
            showFailApp();
        }else {
            showInternet();
        }
    }
}
