/*
 * Loads the Country rows from the Tablas endpoint with an asynchronous GET and relays the reply,
 * or a failure, to the caller's callback.
 */
package com.lorranex.android.olymposoft.service;

import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.model.Country;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Headers;

public class CountriesService {

    public static void request(final Callback<TablasResult<Country>> callback) {
        // The request carries no session data or arguments, only the fixed table query in the GET
        // path.
        CountriesCall sc = ServiceFactory.CountriesCall.create();
        Call<TablasResult<Country>> call = sc.getCountries();
        call.enqueue(new Callback<TablasResult<Country>>() {
            @Override
            public void onResponse(Call<TablasResult<Country>> call, Response<TablasResult<Country>> response) {
                callback.onResponse(call,response);
            }

            @Override
            public void onFailure(Call<TablasResult<Country>> call, Throwable t) {
                // Failures arrive with a null Throwable, so handlers must not dereference it and
                // can only use the Call.
                callback.onFailure(call, null);
            }
        });

    }

    public interface CountriesCall {
        @Headers("Content-Type: application/json")
        @GET("Tablas?tabla=CUENTAS_APP_RESIDENTES")
        Call<TablasResult<Country>> getCountries();
    }

}
