/*
 * Fetches authorized movements for a date range and a set of filters with one GET to
 * AutorizadosMovimientos. request reads each filter from an AuthMoviment and adds the value of
 * Data.getProperty(). It then hands the call to Retrofit, which runs it asynchronously, and the
 * anonymous callback only relays the outcome to the caller's callback.
 */
package com.lorranex.android.olymposoft.service;

import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.model.AuthMoviment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Headers;

public class MovimientoAutorizadosService {

    /**
     * Returns at once, before any response exists; results reach the caller only through callback.
     */
    public static void request(AuthMoviment authMoviment, final Callback<TablasResult<AuthMoviment>> callback){
        // Arguments bind by position to the interface's query parameters, so getPP_CODIGO() fills
        // per_dni and Data.getProperty() fills acc_codigo. Retrofit leaves a null value out of the
        // URL instead of sending it empty.
        ServiceFactory.MovimientoAutorizadosCall
                .<MovimientoAutorizadosCall>create()
                .call(authMoviment.getFechaDesde(),
                        authMoviment.getFechaHasta(),
                        authMoviment.getIngreso(),
                        authMoviment.getEgreso(),
                        authMoviment.getTAU_CODIGO(),
                        authMoviment.getPP_CODIGO(),
                        Data.getProperty(),
                        authMoviment.getRes_dni(),
                        authMoviment.getPp_nombre())
                .enqueue(new Callback<TablasResult<AuthMoviment>>() {
                    @Override
                    public void onResponse(Call<TablasResult<AuthMoviment>> call, Response<TablasResult<AuthMoviment>> response) {
                        // Reached for any HTTP reply, error statuses included, so the caller must
                        // check response.isSuccessful() before reading the body.
                        callback.onResponse(call, response);
                    }

                    @Override
                    public void onFailure(Call<TablasResult<AuthMoviment>> call, Throwable t) {
                        // The Throwable is dropped and null is passed on, so the caller's
                        // onFailure cannot tell a network error from a failed JSON conversion.
                        callback.onFailure(call, null);
                    }
                });
    }

    public interface MovimientoAutorizadosCall{
        @Headers("Content-Type: application/json")
        @GET("AutorizadosMovimientos")
        Call<TablasResult<AuthMoviment>> call(@retrofit2.http.Query("fechaDesde") String fechaDesde,
                                              @retrofit2.http.Query("fechaHasta") String fechaHasta,
                                              @retrofit2.http.Query("ingreso") String ingreso,
                                              @retrofit2.http.Query("egreso") String egreso,
                                              @retrofit2.http.Query("tau_codigo") String tau_codigo,
                                              @retrofit2.http.Query("per_dni") String per_dni,
                                              @retrofit2.http.Query("acc_codigo") String acc_codigo,
                                              @retrofit2.http.Query("res_dni") String res_dni,
                                              @retrofit2.http.Query("pp_nombre") String pp_nombre
        );
    }

}
