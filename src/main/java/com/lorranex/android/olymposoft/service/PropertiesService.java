/*
 * Fetches rows of the PROPIEDADESRESIDENTE table with one GET and relays the TablasResult to the
 * caller's callback after Retrofit completes asynchronously.
 */
package com.lorranex.android.olymposoft.service;

import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.model.Property;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Headers;

public class PropertiesService {

    public static void request(final Callback<TablasResult<Property>> callback) {
        ServiceFactory.PropertiesCall.<PropertiesCall>create()
            .call()
                .enqueue(new Callback<TablasResult<Property>>() {
                    @Override
                    public void onResponse(Call<TablasResult<Property>> call, Response<TablasResult<Property>> response) {
                        // Delivered for any HTTP status; response.body() is null on an error
                        // status, so check isSuccessful() first.
                        callback.onResponse(call, response);
                    }

                    @Override
                    public void onFailure(Call<TablasResult<Property>> call, Throwable t) {
                        // null replaces the Throwable, so callers cannot see why the list failed
                        // to load.
                        callback.onFailure(call, null);
                    }
                });
    }

    public interface PropertiesCall {
        @Headers("Content-Type: application/json")
        @GET("Tablas?tabla=PROPIEDADESRESIDENTE")
        Call<TablasResult<Property>> call();
    }

}
