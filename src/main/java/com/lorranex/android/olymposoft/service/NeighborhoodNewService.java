/*
 * Sends a new neighborhood entry as a POST to NeighborhoodNew, with the caller's prebuilt
 * RequestBody sent unchanged. Once Retrofit finishes asynchronously, the Resultado or the failure
 * is relayed to the caller's callback.
 */
package com.lorranex.android.olymposoft.service;

import com.lorranex.android.olymposoft.domain.Resultado;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public class NeighborhoodNewService {

    /**
     * Returns immediately; the outcome arrives later through callback.
     */
    public static void postNeighborhoodNew(RequestBody body, final Callback<Resultado>
                                        callback){
        ServiceFactory.NeighborhoodNewActionCall.<NeighborhoodNewActionCall>create()
            .postNeighborhoodNew(body)
                .enqueue(new Callback<Resultado>() {
                    @Override
                    public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                        callback.onResponse(call, response);
                    }

                    @Override
                    public void onFailure(Call<Resultado> call, Throwable t) {
                        // Passes null instead of the Throwable, so the caller learns only that the
                        // post failed, not why.
                        callback.onFailure(call, null);
                    }
                });
    }

    public interface NeighborhoodNewActionCall {
        @Headers("Content-Type: application/json")
        @POST("NeighborhoodNew")
        Call<Resultado> postNeighborhoodNew(@Body RequestBody data);
    }
}
