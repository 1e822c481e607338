package com.lorranex.android.olymposoft.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.consts.OlympoSoftConst;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.TokenResult;
import com.lorranex.android.olymposoft.service.ServiceFactory;
import com.lorranex.android.olymposoft.service.TokenService;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Access247Activity extends OlympoSoftActivity {

    private WebView mywebview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access247);

        showProgress();
        JSONObject parameters = new JSONObject();

        try {
            parameters.put("token", Data.getToken());
            parameters.put("cuenta", Data.getAccount());
            parameters.put("residente", Data.getDocument());
            parameters.put("contraseña", Data.getPassword());
            // This is sent as a JSON boolean, true only in the QR login mode and false for
            // every other mode.
            parameters.put("encriptado", Data.getLoginMode() == OlympoSoftConst.QR_LOGGED);
        } catch (JSONException e) {
            return;
        }

        // The body is the JSON text of the parameters above, sent with the content type
        // application/json.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), parameters.toString());


        TokenService service = ServiceFactory.Token.create();
        Call<TokenResult> tokenCall = service.tokenPC(body);
        tokenCall.enqueue(new Callback<TokenResult>() {

            @Override
            public void onResponse(Call<TokenResult> call, Response<TokenResult> response) {
                hideProgress();
                // Only a result whose estado is not "error" goes further. Its retorno value is
                // parsed as a URI and handed to whatever activity can view it. An "error" result
                // or an HTTP error without a body shows nothing.
                if (response.body() != null && !response.body().getResultado().estado.equals("error")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(response.body().getResultado().retorno));
                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(Call<TokenResult> call, Throwable t) {
                // On a transport failure the progress indicator is hidden and nothing else is
                // shown.
                hideProgress();
            }
        });
    }
}
