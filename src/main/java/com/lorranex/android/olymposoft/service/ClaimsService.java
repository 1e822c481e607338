/*
 * Reads and submits resident claims. request loads the associated-claims table,
 * requestGetIdReclaim fetches from Reclamos by id, and actionClaim posts a caller-built JSON body
 * to Reclamos. Every method gets its Retrofit interface from ServiceFactory, enqueues it
 * asynchronously and relays onResponse untouched, while onFailure always receives null instead of
 * the Throwable. The GET and POST on Reclamos share a path but use separate interfaces and factory
 * builders.
 */
package com.lorranex.android.olymposoft.service;

import com.lorranex.android.olymposoft.domain.Resultado;
import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.model.Claim;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class ClaimsService {

    public static void request(final Callback<TablasResult<Claim>> callback) {

        ClaimsCall sc= ServiceFactory.ClaimsCall.create();
        Call<TablasResult<Claim>> call = sc.call();
        call.enqueue(new Callback<TablasResult<Claim>>() {
            @Override
            public void onResponse(Call<TablasResult<Claim>> call, Response<TablasResult<Claim>> response) {
                // Any HTTP status lands here. A non-2xx reply arrives with a null body, so the
                // caller must check isSuccessful().
                callback.onResponse(call,response);
            }

            @Override
            public void onFailure(Call<TablasResult<Claim>> call, Throwable t) {
                callback.onFailure(call, null);
            }
        });
    }

    /**
     * Posts the body unchanged. The outcome is a single Resultado rather than a claim list.
     */
    public static void actionClaim(RequestBody requestBody, final Callback<Resultado> callback) {
        ClaimActionCall claimsCall = ServiceFactory.ClaimActionCall.create();
        Call<Resultado> call = claimsCall.actionClaim(requestBody);
        call.enqueue(new Callback<Resultado>() {
            @Override
            public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                callback.onResponse(call,response);
            }
            @Override
            public void onFailure(Call<Resultado> call, Throwable t) {
                callback.onFailure(call, null);
            }
        });
    }

    /**
     * The id is sent as the id query parameter, and a null id drops the parameter entirely. The
     * result is still a TablasResult list rather than a single Claim.
     */
    public static void requestGetIdReclaim(String id, final Callback<TablasResult<Claim>> callback) {

        ClaimsidGetCall sc= ServiceFactory.ClaimsGetIdCall.create();
        Call<TablasResult<Claim>> call = sc.call(id);
        call.enqueue(new Callback<TablasResult<Claim>>() {
            @Override
            public void onResponse(Call<TablasResult<Claim>> call, Response<TablasResult<Claim>> response) {
                callback.onResponse(call,response);
            }

            @Override
            public void onFailure(Call<TablasResult<Claim>> call, Throwable t) {
                callback.onFailure(call, null);
            }
        });
    }

    /**
     * Unlike ClaimsidGetCall, this targets the generic Tablas endpoint with no filter parameter.
     */
    public interface ClaimsCall {
        @Headers("Content-Type: application/json")
        @GET("Tablas?tabla=ASOCIADOS_RECLAMOS")
        Call<TablasResult<Claim>> call();
    }

    public interface ClaimActionCall {
        @Headers("Content-Type: application/json")
        @POST("Reclamos")
        Call<Resultado> actionClaim(@Body RequestBody obj);
    }

    public interface ClaimsidGetCall {
        @Headers("Content-Type: application/json")
        @GET("Reclamos")
        Call<TablasResult<Claim>> call(@Query("id") String id);
    }
}
