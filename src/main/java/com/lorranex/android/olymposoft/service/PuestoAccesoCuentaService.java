/*
 * Reads rows of the CUENTA_ACCESOS_PIN table as PuestoAccesoCantidad entries through one GET. The
 * TablasResult, or the real failure, goes straight to the caller's callback once Retrofit
 * finishes.
 */
package com.lorranex.android.olymposoft.service;

import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.model.PuestoAccesoCantidad;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Headers;

public class PuestoAccesoCuentaService {

    public static void puestoAccesoPin(final Callback<TablasResult<PuestoAccesoCantidad>> callback) {
        // The factory member is named PuestoAccesoPinCuentaCall, but the type argument selects
        // PuestoAccesoPinCall, the interface declared below. That type fixes
        // getCantidadPuestoAccesoPin as the method that can be called on the result.
        ServiceFactory.PuestoAccesoPinCuentaCall.<PuestoAccesoPinCall>create()
                .getCantidadPuestoAccesoPin()
                .enqueue(new Callback<TablasResult<PuestoAccesoCantidad>>() {
                    @Override
                    public void onResponse(Call<TablasResult<PuestoAccesoCantidad>> call, Response<TablasResult<PuestoAccesoCantidad>> response) {
                        callback.onResponse(call, response);
                    }

                    @Override
                    public void onFailure(Call<TablasResult<PuestoAccesoCantidad>> call, Throwable t) {
                        callback.onFailure(call, t);
                    }
                });
    }

    public interface PuestoAccesoPinCall {
        @Headers("Content-Type: application/json")
        @GET("Tablas?tabla=CUENTA_ACCESOS_PIN")
        Call<TablasResult<PuestoAccesoCantidad>> getCantidadPuestoAccesoPin();
    }
}
