/*
 * Posts the resident access request to AccesosResidentes and relays the ResultadoHome reply. On
 * failure it passes the real Throwable rather than null. A second interface describes a GET on the
 * same resource with cuenta and token query parameters that returns a TablasResult of Resultado,
 * and actionHome calls only the POST.
 */
package com.lorranex.android.olymposoft.service;

import com.lorranex.android.olymposoft.domain.Resultado;
import com.lorranex.android.olymposoft.domain.ResultadoHome;
import com.lorranex.android.olymposoft.domain.TablasResult;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class HomeService {

    /**
     * The caller builds the JSON body. The reply type ResultadoHome differs from the Resultado
     * rows the GET interface returns, so the two are not interchangeable.
     */
    public static void actionHome(RequestBody requestBody, final Callback<ResultadoHome> callback) {
        PostHomeCall cr = ServiceFactory.HomeActionCall.create();
        Call<ResultadoHome> call = cr.postHome(requestBody);
        call.enqueue(new Callback<ResultadoHome>() {
            @Override
            public void onResponse(Call<ResultadoHome> call, Response<ResultadoHome> response) {
                callback.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<ResultadoHome> call, Throwable t) {
                callback.onFailure(call, t);
            }
        });
    }

    public interface homeCall {
        @Headers("Content-Type: application/json")
        @GET("AccesosResidentes?")
        Call<TablasResult<Resultado>> getHome(@Query("cuenta") String account,@Query("token") String token);
    }

    public interface PostHomeCall {
        @Headers("Content-Type: application/json")
        @POST("AccesosResidentes")
        Call<ResultadoHome> postHome(@Body RequestBody obj);
    }
}
