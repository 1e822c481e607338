/*
 * Posts a caller-built JSON body to the Entrada endpoint asynchronously and forwards the server's
 * Resultado to the caller's callback.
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

public class EntryService {


    public static void actionEntry(RequestBody requestBody, final Callback<Resultado> callback) {
        EntryActionCall entryActionCall = ServiceFactory.EntryActionCall.create();
        // The body is sent unchanged, and nothing here adds session fields.
        Call<Resultado> call = entryActionCall.actionEntry(requestBody);
        call.enqueue(new Callback<Resultado>() {
            @Override
            public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                callback.onResponse(call,response);
            }
            @Override
            public void onFailure(Call<Resultado> call, Throwable t) {
                // A failed request reaches the caller with null instead of the Throwable, so
                // handlers must not dereference it.
                callback.onFailure(call, null);
            }
        });
    }

    public interface EntryActionCall {
        @Headers("Content-Type: application/json")
        @POST("Entrada")
        Call<Resultado> actionEntry(@Body RequestBody obj);
    }
}
