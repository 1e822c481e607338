/*
 * Fetches the installations table with an asynchronous GET on the Tablas endpoint and relays the
 * reply to the caller's callback.
 */
package com.lorranex.android.olymposoft.service;

import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.model.Installation;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Headers;

public class InstallationService {


    public static void request(final Callback<TablasResult<Installation>> callback) {
        InstalationCall ic = ServiceFactory.InstalationCall.create();
        Call<TablasResult<Installation>> call = ic.call();
        call.enqueue(new Callback<TablasResult<Installation>>() {
            @Override
            public void onResponse(Call<TablasResult<Installation>> call, Response<TablasResult<Installation>> response) {
                // onResponse receives every HTTP reply, error codes included. Callers check
                // isSuccessful() before reading the rows.
                callback.onResponse(call,response);
            }

            @Override
            public void onFailure(Call<TablasResult<Installation>> call, Throwable t) {
                // The Throwable is dropped and null is passed, leaving only the Call to identify
                // the failed request.
                callback.onFailure(call, null);
            }
        });

    }

    public interface InstalationCall {
        @Headers("Content-Type: application/json")
        @GET("Tablas?tabla=INSTALACIONES")
        Call<TablasResult<Installation>> call();
    }

}
