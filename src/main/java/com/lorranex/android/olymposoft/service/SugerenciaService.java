/*
 * Sends a suggestion as a JSON body to the Sugerencias endpoint and reports the outcome to the
 * caller's callback. nuevaSugerencia creates a fresh proxy through ServiceFactory, enqueues the
 * call, and forwards onResponse and onFailure unchanged.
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

public class SugerenciaService {

    public interface SugereciaServiceCall {
        @Headers("Content-Type: application/json")
        @POST("Sugerencias")
        Call<Resultado> sugerencias(@Body RequestBody body);
    }

    public static void nuevaSugerencia(RequestBody body, final Callback<Resultado> callback) {

        // Being a POST, this request gets no session query parameters from the interceptor, so the
        // caller's body has to carry any it needs.
        SugereciaServiceCall  sugerenciaServiceCall = ServiceFactory.SugerenciasCall.create();

        sugerenciaServiceCall.sugerencias(body).enqueue(new Callback<Resultado>() {

            @Override
            public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                // Non-2xx replies also arrive here, with a null body, so the caller checks the
                // response itself.
                callback.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<Resultado> call, Throwable t) {
                callback.onFailure(call, t);
            }
        });
    }
}
