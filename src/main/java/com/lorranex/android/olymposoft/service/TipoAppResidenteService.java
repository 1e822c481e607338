/*
 * Posts the resident's app type as a JSON body to the TipoApp endpoint and relays Retrofit's
 * result to the caller's callback unchanged.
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

public class TipoAppResidenteService {

    public interface TipoAppActionCall {
        @Headers("Content-Type: application/json")
        @POST("TipoApp")
        Call<Resultado> ActionCallTipoApp(@Body RequestBody body);
    }

    public static void updateTipoAppResidente(RequestBody body, final Callback<Resultado> callback){
        // A new proxy is built on each update, so it uses the URL version stored in Data at that
        // moment.
        TipoAppActionCall  actionCalltipoapp = ServiceFactory.TipoAppResidenteCall.create();

        // As a POST, this call carries no session query parameters; only the caller's body reaches
        // the server. HTTP error statuses still arrive in onResponse, not onFailure.
        actionCalltipoapp.ActionCallTipoApp(body).enqueue(new Callback<Resultado>() {

            @Override
            public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                callback.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<Resultado> call, Throwable t) {
                callback.onFailure(call, t);
            }
        });
    }
}
