/*
 * Creates and checks a resident PIN on the same PinResidente path. addPinResidente POSTs a
 * caller-built body, while validarPinResidente sends the PIN as a GET query. Both enqueue their
 * call and relay the Resultado or the real Throwable. Because each returns immediately, a caller
 * that creates and then validates a PIN must wait for the first callback before starting the
 * second.
 */
package com.lorranex.android.olymposoft.service;

import com.lorranex.android.olymposoft.domain.Resultado;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public class PinResindenteService {

    public static void addPinResidente(RequestBody body, final Callback<Resultado>
            callback){
        ServiceFactory.PinResindenteCall.<pinResidenteCall>create()
                .postPinResidente(body)
                    .enqueue(new Callback<Resultado>() {
                        @Override
                        public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                            callback.onResponse(call, response);
                        }

                        @Override
                        public void onFailure(Call<Resultado> call, Throwable t) {
                            // The actual Throwable reaches the caller here, so network and parsing
                            // failures can be told apart.
                            callback.onFailure(call, t);
                        }
                    });
    }

    public static void validarPinResidente(String pin, final Callback<Resultado>
            callback){
        // The PIN travels in the URL, so pin 1234 requests PinResidente?pin=1234. onResponse runs
        // even for error statuses, so the outcome must be read from the response itself.
        ServiceFactory.ValidarPinResidenteCall.<validarPinResidenteCall>create()
                .getValidarPinResidente(pin)
                    .enqueue(new Callback<Resultado>() {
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

    public interface pinResidenteCall {
        @Headers("Content-Type: application/json")
        @POST("PinResidente")
        Call<Resultado> postPinResidente(@Body RequestBody data);
    }

    public interface validarPinResidenteCall {
        @Headers("Content-Type: application/json")
        @GET("PinResidente")
        Call<Resultado> getValidarPinResidente(@retrofit2.http.Query("pin") String pin);
    }
}
