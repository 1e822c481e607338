/*
 * Builds the JSON password-change request from the stored session (token, account, login mode,
 * document) plus the three password strings, and posts it to residentemodificarclave. The caller's
 * callback is enqueued directly, without a wrapper. Unlike most sibling services, it therefore
 * receives the real Throwable on failure.
 */
package com.lorranex.android.olymposoft.service;

import com.lorranex.android.olymposoft.consts.OlympoSoftConst;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.Resultado;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public class ChangePasswordService {

    public static void changePassword(String pass, String newPass, String confirmPass, final Callback<Resultado> callback) {
        JSONObject objJSON = new JSONObject();

        RequestBody body;
        try {
            JSONObject oResidente = new JSONObject();
            objJSON.put("token", Data.getToken());
            objJSON.put("cuenta", Data.getAccount());
            // encriptado is true only when the stored login mode equals QR_LOGGED, and false for
            // any other mode.
            objJSON.put("encriptado", Data.getLoginMode() == OlympoSoftConst.QR_LOGGED);
            oResidente.put("Dni", Data.getDocument());
            oResidente.put("Contrasena", pass);
            oResidente.put("ContrasenaNueva", newPass);
            oResidente.put("ContrasenaConfirmada", confirmPass);
            objJSON.put("oResidente", oResidente);
        } catch (JSONException e) {
            // On a JSON build error the method returns without enqueuing anything. The callback is
            // never invoked, so the caller gets neither a response nor a failure.
            return;
        }
        body = RequestBody.create(MediaType.parse("application/json"), objJSON.toString());
        ChangePasswordCall cr = ServiceFactory.ChangePasswordCall.create();
        Call<Resultado> call = cr.changePassword(body);
        call.enqueue(callback);
    }

    public interface ChangePasswordCall {
        @Headers("Content-Type: application/json")
        @POST("residentemodificarclave")
        Call<Resultado> changePassword(@Body RequestBody obj);
    }
}
