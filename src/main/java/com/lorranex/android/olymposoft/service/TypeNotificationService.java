/*
 * Loads the resident notification types with a GET to the Tablas endpoint for the fixed table
 * TIPO_NOTIFICACIONES_RESIDENTES. request() builds a fresh proxy and relays the result to the
 * caller.
 */
package com.lorranex.android.olymposoft.service;

import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.model.TypeNotification;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Headers;

public class TypeNotificationService {

    public static void request(final Callback<TablasResult<TypeNotification>> callback) {
        // A new proxy is built per request, so it uses the URL version stored in Data at that
        // moment.
        TypeNotificationCall typeNotificationCall = ServiceFactory.TypeNotificationCall.create();

        // Because this is a GET, the interceptor appends the session parameters after the existing
        // tabla parameter.
        typeNotificationCall.call().enqueue(new Callback<TablasResult<TypeNotification>>() {
            @Override
            public void onResponse(Call<TablasResult<TypeNotification>> call, Response<TablasResult<TypeNotification>> response) {
                callback.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<TablasResult<TypeNotification>> call, Throwable t) {
                callback.onFailure(call, null);
            }
        });
    }

    public interface TypeNotificationCall {
        /**
         * The table name is fixed in the path; Retrofit keeps this query string and adds no
         * parameters of its own, since the method declares none.
         */
        @GET("Tablas?tabla=TIPO_NOTIFICACIONES_RESIDENTES")
        @Headers("Content-Type: application/json")
        Call<TablasResult<TypeNotification>> call();
    }
}
