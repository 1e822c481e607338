/*
 * Loads the claim reasons list with an asynchronous GET on the Tablas endpoint and hands the
 * result to the caller's callback. The request sends nothing beyond the fixed table query in its
 * path.
 */
package com.lorranex.android.olymposoft.service;

import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.model.ClaimType;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Headers;

public class ClaimTypeService {

    public static void request(final Callback<TablasResult<ClaimType>> callback) {
        ClaimTypeCall sc = ServiceFactory.ClaimTypesCall.create();
        Call<TablasResult<ClaimType>> call = sc.getClaimTypes();
        call.enqueue(new Callback<TablasResult<ClaimType>>() {
            @Override
            public void onResponse(Call<TablasResult<ClaimType>> call, Response<TablasResult<ClaimType>> response) {
                callback.onResponse(call,response);
            }

            @Override
            public void onFailure(Call<TablasResult<ClaimType>> call, Throwable t) {
                // Failures reach the caller with a null Throwable, so only the Call is left to
                // inspect or retry.
                callback.onFailure(call, null);
            }
        });
    }

    public interface ClaimTypeCall {
        @Headers("Content-Type: application/json")
        @GET("Tablas?tabla=MOTIVOS_RECLAMOS")
        Call<TablasResult<ClaimType>> getClaimTypes();
    }
}
