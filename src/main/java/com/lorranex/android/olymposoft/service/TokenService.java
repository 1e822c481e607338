/*
 * Declares the token, QR access, PC token and forgotten-password POST endpoints, plus two helpers
 * that build request bodies from the session values stored in Data. refreshToken chooses by login
 * mode. QR logins go to residenteacceso with a nested oResidente object; other logins go to Token
 * with flat fields. On a reply that is not an error, refreshToken saves the new token and the
 * client and resident names to Data before calling the caller's callback, so that callback already
 * sees the updated values. getTokenQR sends a QR request without a token and saves nothing itself.
 */
package com.lorranex.android.olymposoft.service;

import com.lorranex.android.olymposoft.consts.OlympoSoftConst;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.Resultado;
import com.lorranex.android.olymposoft.domain.TokenResult;
import com.lorranex.android.olymposoft.util.OlympoSoftUtil;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface TokenService {
    @Headers("Content-Type: application/json")
    @POST("Token")
    Call<TokenResult> token(@Body RequestBody body);

    @Headers("Content-Type: application/json")
    @POST("residenteacceso")
    Call<TokenResult> tokenQR(@Body RequestBody body);

    @Headers("Content-Type: application/json")
    @POST("TokenPC")
    Call<TokenResult> tokenPC(@Body RequestBody body);

    /**
     * Unlike the other endpoints, this one returns a plain Resultado, not a TokenResult.
     */
    @Headers("Content-Type: application/json")
    @POST("OlvidoClave")
    Call<Resultado> requestPass(@Body RequestBody body);

    /**
     * A class nested in an interface is implicitly public and static, so callers use
     * TokenService.TokenRequestService.refreshToken directly.
     */
    class TokenRequestService {

        public static void refreshToken(final Callback<TokenResult> callback){

            if (Data.getLoginMode() == OlympoSoftConst.QR_LOGGED){
                JSONObject json = new JSONObject();
                try {
                    // The QR endpoint expects token, Dni and Contrasena inside oResidente, with
                    // cuenta alongside it at the top level.
                    JSONObject oResidente = new JSONObject();
                    oResidente.put("token", Data.getToken());
                    oResidente.put("Dni", Data.getDocument());
                    oResidente.put("Contrasena", Data.getPassword());

                    json.put("cuenta", Data.getAccount());
                    json.put("oResidente", oResidente);
                } catch (JSONException e) {
                    // If building the body fails, the method returns without enqueuing anything or
                    // calling the callback.
                    return;
                }

                // The media type has no charset, so OkHttp encodes the body as UTF-8.
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());
                // The explicit type argument fixes the unchecked cast in ServiceFactory.create()
                // to TokenService.
                ServiceFactory.Token.<TokenService>create().tokenQR(body).enqueue(new Callback<TokenResult>() {
                    @Override
                    public void onResponse(Call<TokenResult> call, Response<TokenResult> response) {
                        // The reply counts as successful when it has a body whose resultado.estado
                        // is not "error". A null body or an error state leaves Data unchanged, but
                        // the response still reaches the callback.
                        if (response.body() != null && !response.body().getResultado().estado.equals("error")) {
                            TokenResult tokenResult = response.body();

                            // This branch saves the neighborhood name but not the URL version; the
                            // Token branch does the reverse.
                            Data.saveToken(tokenResult.getToken());
                            Data.saveNeighborhoodName(tokenResult.getNighborhoodName());
                            // The client and the resident name are both taken from the same
                            // retorno string, each through its own OlympoSoftUtil helper.
                            Data.saveResident(OlympoSoftUtil.getCliente(tokenResult.getResultado().retorno));
                            Data.saveResidentName(OlympoSoftUtil.getResidente(tokenResult.getResultado().retorno));
                        }

                        // Runs after the saves above, so the caller reads the refreshed token from
                        // Data.
                        callback.onResponse(call, response);
                    }

                    @Override
                    public void onFailure(Call<TokenResult> call, Throwable t) {
                        callback.onFailure(call, t);
                    }
                });

            }

            else {
                JSONObject json = new JSONObject();
                try {
                    json.put("token", Data.getToken());
                    json.put("cuenta", Data.getAccount());
                    json.put("residente", Data.getDocument());
                    // The key contains ñ, which is why the UTF-8 body encoding matters here.
                    json.put("contraseña", Data.getPassword());
                    json.put("encriptado", !(Data.getLoginMode() != OlympoSoftConst.QR_LOGGED));
                } catch (JSONException e) {
                    return;
                }

                RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());
                ServiceFactory.Token.<TokenService>create().token(body).enqueue(new Callback<TokenResult>() {
                    @Override
                    public void onResponse(Call<TokenResult> call, Response<TokenResult> response) {
                        if (response.body() != null && !response.body().getResultado().estado.equals("error")) {
                            TokenResult tokenResult = response.body();

                            Data.saveToken(tokenResult.getToken());
                            // The next ServiceFactory.create() builds against this version;
                            // proxies that already exist keep the previous base URL.
                            Data.saveUrlVersion(tokenResult.getUrlVersion());

                            Data.saveResident(OlympoSoftUtil.getCliente(tokenResult.getResultado().retorno));
                            Data.saveResidentName(OlympoSoftUtil.getResidente(tokenResult.getResultado().retorno));
                        }

                        callback.onResponse(call, response);
                    }

                    @Override
                    public void onFailure(Call<TokenResult> call, Throwable t) {
                        callback.onFailure(call, t);
                    }
                });
            }
        }
    }

    class TokenQRService {

        /**
         * Sends only the document, password and account, with no token, and enqueues the caller's
         * callback directly. Storing the returned token in Data is therefore left to the caller.
         */
        public static void getTokenQR(Callback<TokenResult> callback) {

            JSONObject json = new JSONObject();
            try {
                JSONObject oResidente = new JSONObject();

                oResidente.put("Dni", Data.getDocument());
                oResidente.put("Contrasena", Data.getPassword());

                json.put("cuenta", Data.getAccount());
                json.put("oResidente", oResidente);
            } catch (JSONException e) {
                return;
            }

            RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());

            ServiceFactory.Token.<TokenService>create().tokenQR(body).enqueue(callback);
        }
    }
}
