/*
 * Fetches the area rows with an asynchronous Retrofit GET on the Tablas endpoint and relays the
 * reply to the caller's callback. request gets the interface from ServiceFactory, enqueues the
 * call and forwards both outcomes.
 */
package com.lorranex.android.olymposoft.service;

import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.model.Area;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Headers;

public class AreaService {

    public static void request(final Callback<TablasResult<Area>> callback) {

        AreasCall sc = ServiceFactory.AreasCall.create();

        Call<TablasResult<Area>> call = sc.getAreas();
        call.enqueue(new Callback<TablasResult<Area>>() {
            @Override
            public void onResponse(Call<TablasResult<Area>> call, Response<TablasResult<Area>> response) {
                callback.onResponse(call,response);
            }

            @Override
            public void onFailure(Call<TablasResult<Area>> call, Throwable t) {
                // The Throwable is replaced by null, so a failure handler here must not
                // dereference its second argument. Only the Call identifies which request failed.
                callback.onFailure(call, null);
            }
        });
    }

    public interface AreasCall {
        @Headers("Content-Type: application/json")
        @GET("Tablas?tabla=AREAS")
        Call<TablasResult<Area>> getAreas();
    }
}
