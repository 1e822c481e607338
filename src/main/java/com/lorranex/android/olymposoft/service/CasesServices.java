/*
 * Queries and creates cases for an account. actionCases turns six filter strings into query
 * parameters on GET Casos, and addCase posts a caller-built JSON body to the same path. Both
 * enqueue asynchronously through ServiceFactory-built Retrofit interfaces and forward responses
 * unchanged. Failures are delivered to onFailure with a null Throwable.
 */
package com.lorranex.android.olymposoft.service;

import com.lorranex.android.olymposoft.domain.Resultado;
import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.model.Cases;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class CasesServices {

    /**
     * Only reads: each argument becomes a query parameter (cuenta, token, cliente, estado,
     * fechaDesde, fechaHasta). Retrofit leaves out any parameter passed as null, so a null filter
     * is simply absent from the URL. The date strings are sent exactly as given, with no
     * formatting.
     */
    public static void actionCases(String account, String token, String customer, String state, String dateFrom, String dateUntill, final Callback<TablasResult<Cases>> callback){
        getCases cr = ServiceFactory.CasesActionCall.create();
        Call<TablasResult<Cases>> call = cr.getCasesList(account,token,customer,state,dateFrom,dateUntill);
        call.enqueue(new Callback<TablasResult<Cases>>() {
            @Override
            public void onResponse(Call<TablasResult<Cases>> call, Response<TablasResult<Cases>> response) {
                callback.onResponse(call,response);
            }

            @Override
            public void onFailure(Call<TablasResult<Cases>> call, Throwable t) {
                callback.onFailure(call, null);
            }
        });
    }

    /**
     * Posts JSON to Casos. FileJsonService posts multipart data to the same path, so the two share
     * an endpoint but not an encoding.
     */
    public static void addCase(RequestBody requestBody, final Callback<Resultado> callback){
        AddCaseCall addCall = ServiceFactory.AddCaseCall.create();
        Call<Resultado> call = addCall.actionCase(requestBody);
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

    public interface getCases {
        @Headers("Content-Type: application/json")
        @GET("Casos")
        Call<TablasResult<Cases>> getCasesList(@Query("cuenta") String account, @Query("token") String token, @Query("cliente") String customer, @Query("estado") String state, @Query("fechaDesde") String dateFrom, @Query("fechaHasta") String dateUntill);
    }

    public interface AddCaseCall {
        @Headers("Content-Type: application/json")
        @POST("Casos")
        Call<Resultado> actionCase(@Body RequestBody obj);
    }
}
