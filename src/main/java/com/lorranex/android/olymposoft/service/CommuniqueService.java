/*
 * Reads the announcements table and posts announcement actions. request GETs the Tablas endpoint,
 * and actionCommunique posts a caller-built JSON body to COMUNICADOS, getting back a
 * ResultadoCommunique typed to Communique. Both get their Retrofit interface via ServiceFactory,
 * enqueue it asynchronously and forward onResponse untouched. Failures reach the caller with a
 * null Throwable.
 */
package com.lorranex.android.olymposoft.service;

import com.lorranex.android.olymposoft.domain.ResultadoCommunique;
import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.model.Communique;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public class CommuniqueService {

    public static void request(final Callback<TablasResult<Communique>> callback) {

        CommuniqueCall communiqueCall = ServiceFactory.CommuniqueCall.create();
        Call<TablasResult<Communique>> call = communiqueCall.call();
        call.enqueue(new Callback<TablasResult<Communique>>() {
            @Override
            public void onResponse(Call<TablasResult<Communique>> call, Response<TablasResult<Communique>> response) {
                // Called for every HTTP reply including error codes. In that case the body is
                // null, so the caller checks isSuccessful() first.
                callback.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<TablasResult<Communique>> call, Throwable t) {
                callback.onFailure(call, null);
            }
        });
    }

    /**
     * The reply type differs from the plain Resultado used by the other JSON POSTs in this
     * package. Callers therefore need a Callback typed to ResultadoCommunique<Communique>.
     */
    public static void actionCommunique(RequestBody requestBody, final Callback<ResultadoCommunique<Communique>> callback) {
        CommuniqueActionCall actionCall = ServiceFactory.CommuniqueActionCall.create();
        Call<ResultadoCommunique<Communique>> call = actionCall.actionCommunique(requestBody);
        call.enqueue(new Callback<ResultadoCommunique<Communique>>() {
            @Override
            public void onResponse(Call<ResultadoCommunique<Communique>> call, Response<ResultadoCommunique<Communique>> response) {
                callback.onResponse(call,response);
            }

            @Override
            public void onFailure(Call<ResultadoCommunique<Communique>> call, Throwable t) {
                // Only the Call survives a failure, because the Throwable is replaced by null.
                callback.onFailure(call, null);
            }
        });
    }


    public interface CommuniqueCall {
        @Headers("Content-Type: application/json")
        @GET("Tablas?tabla=COMUNICADOS")
        Call<TablasResult<Communique>> call();
    }

    public interface CommuniqueActionCall {
        @Headers("Content-Type: application/json")
        @POST("COMUNICADOS")
        Call<ResultadoCommunique<Communique>>  actionCommunique(@Body RequestBody obj);
    }
}
