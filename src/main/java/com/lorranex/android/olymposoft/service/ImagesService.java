/*
 * Requests the account logo by posting {"cuenta": account} to CuentaLogo and forwards the
 * asynchronous Resultado to the caller. The account is taken from the stored session in Data.
 */
package com.lorranex.android.olymposoft.service;

import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.Resultado;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public class ImagesService {

    /**
     * The account stored in Data is the only field sent, so it must be set before this is called.
     */
    public static void request(final Callback<Resultado> callback) {
        JSONObject objJson = new JSONObject();
        RequestBody body;
        try {
            objJson.put("cuenta", Data.getAccount());
        } catch (JSONException e) {
            // If the JSON cannot be built, the method returns silently. No request is sent and the
            // callback never fires.
            return;
        }
        body = RequestBody.create(MediaType.parse("application/json"), objJson.toString());
        ImagesCall imagesCall = ServiceFactory.ImagesCall.create();
        Call<Resultado> call = imagesCall.requestCuentaImage(body);
        call.enqueue(new Callback<Resultado>() {
            @Override
            public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                callback.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<Resultado> call, Throwable t) {
                // Failure handlers get null instead of the Throwable.
                callback.onFailure(call, null);
            }
        });

    }

    public interface ImagesCall {
        @Headers("Content-Type: application/json")
        @POST("CuentaLogo")
        Call<Resultado> requestCuentaImage(@Body RequestBody obj);
    }

}
