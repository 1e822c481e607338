/*
 * Posts a caller-built RequestBody to the residentepush endpoint. It then relays the Resultado or
 * the real Throwable to the caller once Retrofit finishes asynchronously.
 */
package com.lorranex.android.olymposoft.service;

import com.lorranex.android.olymposoft.domain.Resultado;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public class RegisterToFCMService {

    /**
     * Returns immediately; data is sent as is, so everything the server needs must already be
     * encoded in it.
     */
    public static void registerToNotifications(RequestBody data, final Callback<Resultado> callback) {
        ServiceFactory.RegisterToFCMCall.<RegisterToFCMCall>create()
                .registerToNotifications(data)
                .enqueue(new Callback<Resultado>() {
                    @Override
                    public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                        // Runs for error statuses as well, so a refused registration shows up
                        // here, not in onFailure, whenever the server answers.
                        callback.onResponse(call, response);
                    }

                    @Override
                    public void onFailure(Call<Resultado> call, Throwable t) {
                        callback.onFailure(call, t);
                    }
                });
    }

    public interface RegisterToFCMCall {
        @Headers("Content-Type: application/json")
        @POST("residentepush")
        Call<Resultado> registerToNotifications(@Body RequestBody data);
    }

}
