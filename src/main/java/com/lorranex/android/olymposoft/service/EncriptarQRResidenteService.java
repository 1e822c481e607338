/*
 * Posts a caller-built JSON body to EncriptarQRResidente and relays the server's Resultado
 * asynchronously. Unlike most sibling services, the failure path passes the real Throwable
 * through, so the caller can inspect the network or conversion error.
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

public class EncriptarQRResidenteService {



    /**
     * Keeps no state of its own. Each call asks ServiceFactory for the interface and enqueues
     * exactly one request, and any HTTP status is delivered to onResponse.
     */
    public static void EncriptarQRResidente(RequestBody requestBody, final Callback<Resultado> callback) {
        EncriptarQRResidenteCall encriptarQRResidentecall = ServiceFactory.EncriptarQRResidenteCall.create();
        Call<Resultado> call = encriptarQRResidentecall.postEncriptarQRResidente(requestBody);
        call.enqueue(new Callback<Resultado>() {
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



    public interface EncriptarQRResidenteCall {

        @Headers("Content-Type: application/json")
        @POST("EncriptarQRResidente")
        Call<Resultado> postEncriptarQRResidente(@Body RequestBody obj);

    }
}
