/*
 * Registers this device's push token with the backend. getFMT and onNewToken both store the token
 * in Data and then post it through callFCMService, which sends the account, the stored Data token
 * and the resident's document along with the push token. The reply sets Data's FCM status to "ok"
 * or "error". An expired-token reply triggers refreshToken, which fetches and saves a new Data
 * token and then resends using the push token saved in Data. Every call is asynchronous, and the
 * steps pass state to each other only through Data.
 */
package com.lorranex.android.olymposoft.notification;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.Resultado;
import com.lorranex.android.olymposoft.domain.TokenResult;
import com.lorranex.android.olymposoft.service.RegisterToFCMService;
import com.lorranex.android.olymposoft.service.TokenService;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Servicio que genera y asocia el token para las notificaciones push.
 */
public class OlympoSoftInstanceIDService extends FirebaseMessagingService {

    private static final String TAG = "OlympoSoftIIDService";
    /**
     * Returns at once; storing and registering happen later in the completion callback, and a
     * failed task changes nothing.
     */
    public static void getFMT() {

        FirebaseInstanceId.getInstance().getInstanceId()

                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        // Saved before sending because refreshToken resends Data.getFCMToken(), so
                        // a retry uses this same value.
                        Data.saveFCMToken(token);
                        sendRegistrationToServer(token);
                    }
                });

    }

    @Override
    public void onNewToken( String refreshedToken ) {
        super.onNewToken( refreshedToken );
        Data.saveFCMToken( refreshedToken );

        sendRegistrationToServer( refreshedToken );

    }

    /**
     * Package-private so that OlympoSoftMessagingService.onNewToken can reuse the same
     * registration path.
     */
    static void sendRegistrationToServer(String token) {
        callFCMService(token);
    }


    /**
     * Sends {"cuenta", "token", "oResidente": {"Dni", "TokenPush"}} as JSON; if building it
     * throws, nothing is sent and the status is left unchanged.
     */
    private static void callFCMService(String refreshedToken) {
        JSONObject jsonObjectParam = new JSONObject();
        JSONObject jsonObjectParamResidente = new JSONObject();

        try {
            jsonObjectParam.put("cuenta", Data.getAccount());
            jsonObjectParam.put("token", Data.getToken());
            jsonObjectParamResidente.put("Dni", Data.getDocument());
            jsonObjectParamResidente.put("TokenPush", refreshedToken);
            jsonObjectParam.put("oResidente", jsonObjectParamResidente);
        } catch (JSONException ex) {
            return;
        }

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObjectParam.toString());

        RegisterToFCMService.registerToNotifications(requestBody, new Callback<Resultado>() {
            @Override
            public void onResponse(Call<Resultado> call, Response<Resultado> response) {

                try{
                    // A null body or a null log throws inside this try, and the catch records
                    // "error".
                    if(response.body().estado.equals("ok")){
                        Data.setStatusTokenFcm("ok");
                    }

                    //ERROR TOKEN VENCIDO
                    switch (response.body().log) {
                        // Only this exact log text starts a refresh; any other text leaves the
                        // status as set above.
                        case "Error al obtener entorno de trabajo. Error:Token vencido":
                            Data.setStatusTokenFcm("error");
                            refreshToken();
                            break;
                    }
                }
                catch (Exception e)
                {
                    Data.setStatusTokenFcm("error");
                }
            }

            @Override
            public void onFailure(Call<Resultado> call, Throwable t) {
                Data.setStatusTokenFcm("error");
            }
        });
    }

    /**
     * On an "ok" reply the new token is saved before the resend, since callFCMService reads it
     * through Data.getToken() when it builds the request. Each further expired-token reply leads
     * to one more refresh and resend.
     */
    private static void refreshToken() {
        //VALIDAR SI SE PUEDE RESTAURAR EL TOKEN
        TokenService.TokenRequestService.refreshToken(new Callback<TokenResult>() {
            @Override
            public void onResponse(Call<TokenResult> call, Response<TokenResult> response) {
                try {

                    if(response.body().getResultado().estado.equals("ok")){
                        Data.setStatusTokenFcm("ok");
                        Data.saveToken(response.body().getToken());

                        //Recurson LLamada al servicio
                        callFCMService(Data.getFCMToken());
                    }
                    else{
                        Data.setStatusTokenFcm("error");
                    }

                } catch (Exception e) {
                    Data.setStatusTokenFcm("error");
                }
            }

            @Override
            public void onFailure(Call<TokenResult> call, Throwable t) {
                Data.setStatusTokenFcm("error");
            }
        });
    }
}
