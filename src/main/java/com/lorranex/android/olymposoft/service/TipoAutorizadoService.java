/*
 * Fetches the authorized-type list with a GET to TipoAutorizados and parses it as
 * TablasResult<TipoAutorizados>. Because it is a GET, the shared interceptor appends the token,
 * account, client, property and resident values as query parameters. ListTipoAutorizados builds a
 * fresh proxy and relays the response to the caller.
 */
package com.lorranex.android.olymposoft.service;

import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.model.TipoAutorizados;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Headers;

public class TipoAutorizadoService {

    public interface TipoAutorizadoCall {
        @GET("TipoAutorizados")
        @Headers("Content-Type: application/json")
        Call<TablasResult<TipoAutorizados>> getTipoAutorizado();
    }

    public static void ListTipoAutorizados(final Callback<TablasResult<TipoAutorizados>> callback){

        final TipoAutorizadoCall tipoAutorizadoCall = ServiceFactory.TipoAutorizadoCall.create();
        // Enqueued asynchronously; a reply that is not 2xx, or whose JSON cannot be mapped,
        // arrives with a null body or through onFailure, not as an empty list.
        tipoAutorizadoCall.getTipoAutorizado().enqueue(new Callback<TablasResult<TipoAutorizados>>() {
            @Override
            public void onResponse(Call<TablasResult<TipoAutorizados>> call, Response<TablasResult<TipoAutorizados>> response) {
                callback.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<TablasResult<TipoAutorizados>> call, Throwable t) {
                callback.onFailure(call, null);
            }
        });
    }
}
