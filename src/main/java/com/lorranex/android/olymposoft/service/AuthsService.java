/*
 * Wraps three authorization endpoints: a GET of the authorizations table, a JSON POST that acts on
 * an authorization, and a JSON POST that creates an event. Each static method gets its Retrofit
 * interface from ServiceFactory, enqueues it asynchronously and passes onResponse through
 * unchanged. Failures are reported with a null Throwable. Callers build the RequestBody
 * themselves, and nothing here inspects or validates it.
 */
package com.lorranex.android.olymposoft.service;

import com.lorranex.android.olymposoft.domain.Resultado;
import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.model.Auth;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public class AuthsService {

    public static void request(final Callback<TablasResult<Auth>> callback) {

        AuthsCall authsCall = ServiceFactory.AuthsCall.create();

        Call<TablasResult<Auth>> call = authsCall.call();
        call.enqueue(new Callback<TablasResult<Auth>>() {
            @Override
            public void onResponse(Call<TablasResult<Auth>> call, Response<TablasResult<Auth>> response) {
                // Retrofit calls onResponse for any HTTP reply, including error status codes,
                // where the body is null. The caller must check response.isSuccessful() before
                // reading the table.
                callback.onResponse(call,response);
            }

            @Override
            public void onFailure(Call<TablasResult<Auth>> call, Throwable t) {
                // The failure reaches the caller as (call, null), and the original Throwable is
                // dropped here.
                callback.onFailure(call, null);
            }
        });
    }

    /**
     * Sends the caller-built JSON body as-is to POST Autorizaciones, and the server's Resultado
     * comes back through the callback.
     */
    public static void actionAuth(RequestBody requestBody, final Callback<Resultado> callback) {
        AuthActionCall authActionCall = ServiceFactory.AuthActionCall.create();
        Call<Resultado> call = authActionCall.actionAuth(requestBody);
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
     * Follows the same pattern as actionAuth but posts to Residentes/CrearNuevoEvento. The body
     * format is whatever the caller serialised.
     */
    public static void actionEvent(RequestBody requestBody, final Callback<Resultado> callback) {
        EventActionCall eventCall = ServiceFactory.EventActionCall.create();
        Call<Resultado> call = eventCall.actionEvent(requestBody);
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



    public interface AuthsCall {
        @Headers("Content-Type: application/json")
        @GET("Tablas?tabla=TICKETS_AUTORIZACIONES")
        Call<TablasResult<Auth>> call();
    }

    public interface AuthActionCall {
        @Headers("Content-Type: application/json")
        @POST("Autorizaciones")
        Call<Resultado> actionAuth(@Body RequestBody obj);
    }

    public interface EventActionCall {
        @Headers("Content-Type: application/json")
        @POST("Residentes/CrearNuevoEvento")
        Call<Resultado> actionEvent(@Body RequestBody obj);
    }
}
