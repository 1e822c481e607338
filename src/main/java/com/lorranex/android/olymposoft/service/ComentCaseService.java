/*
 * Lists and adds comments on a case through the CasosComentarios endpoint. The GET takes account,
 * token and case id as query parameters, while the POST sends a caller-built JSON body. Both
 * methods get their Retrofit interface from ServiceFactory, enqueue it and forward results
 * unchanged.
 */
package com.lorranex.android.olymposoft.service;

import com.lorranex.android.olymposoft.domain.Resultado;
import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.model.ComentCase;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class ComentCaseService {

    /**
     * Lists the comments of one case via GET CasosComentarios with cuenta, token and caso.
     * Failures reach onFailure with a null Throwable.
     */
    public static void requestComentCase(String account, String token, String cases, final Callback<TablasResult<ComentCase>> callback){

        ComentCaseCall sc = ServiceFactory.ComentCaseCall.create();
        Call<TablasResult<ComentCase>> call = sc.getComentCase(account,token,cases);
        call.enqueue(new Callback<TablasResult<ComentCase>>() {
            @Override
            public void onResponse(Call<TablasResult<ComentCase>> call, Response<TablasResult<ComentCase>> response) {
                // onResponse also receives HTTP error replies, whose body is null. The caller
                // checks isSuccessful() before reading the comment list.
                callback.onResponse(call,response);
            }

            @Override
            public void onFailure(Call<TablasResult<ComentCase>> call, Throwable t) {
                callback.onFailure(call, null);
            }
        });
    }

    /**
     * Posts the caller-built comment body unchanged and relays the server's Resultado. Nothing
     * here adds account or token, unlike the explicit query parameters of the GET.
     */
    public static void ActionComentCase(RequestBody requestBody, final Callback<Resultado> callback) {
        AddComentCaseCall addComentCall = ServiceFactory.AddComentCasesCall.create();
        Call<Resultado> call = addComentCall.actionComentCase(requestBody);
        call.enqueue(new Callback<Resultado>() {
            @Override
            public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                callback.onResponse(call,response);
            }
            @Override
            public void onFailure(Call<Resultado> call, Throwable t) {
                // The Throwable is dropped, and failure handlers get null as their second
                // argument.
                callback.onFailure(call, null);
            }
        });
    }




    public interface ComentCaseCall {
        @Headers("Content-Type: application/json")
        @GET("CasosComentarios?")
        Call<TablasResult<ComentCase>> getComentCase(@Query("cuenta") String account, @Query("token") String token, @Query("caso") String cases);
    }

    public interface AddComentCaseCall {
        @Headers("Content-Type: application/json")
        @POST("CasosComentarios?")
        Call<Resultado> actionComentCase(@Body RequestBody obj);
    }
}
