/*
 * Loads Residentes rows for a given acc_codigo with one GET to ResidentesPropiedad. The
 * TablasResult is relayed to the caller once Retrofit finishes.
 */
package com.lorranex.android.olymposoft.service;

import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.model.Residentes;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Headers;

public class ResidenteService {

    /**
     * The callback comes first here, while every other method in these services takes it last.
     * accCodigo becomes the acc_codigo query, so "7" gives ResidentesPropiedad?acc_codigo=7, and
     * null drops the parameter.
     */
    public static void request(Callback<TablasResult<Residentes>> callback, String accCodigo) {
        ServiceFactory.ResidentesCall.<ResidentesCall>create().call(accCodigo)
                .enqueue(new Callback<TablasResult<Residentes>>() {
                    @Override
                    public void onResponse(Call<TablasResult<Residentes>> call, Response<TablasResult<Residentes>> response) {
                        callback.onResponse(call, response);
                    }

                    @Override
                    public void onFailure(Call<TablasResult<Residentes>> call, Throwable t) {
                        // null is passed instead of the Throwable, so the failure cause never
                        // reaches the caller.
                        callback.onFailure(call, null);
                    }
                });
    }

    public interface ResidentesCall {
        @Headers("Content-Type: application/json")
        @GET("ResidentesPropiedad")
        Call<TablasResult<Residentes>> call(@retrofit2.http.Query("acc_codigo") String accCodigo);
    }
}
