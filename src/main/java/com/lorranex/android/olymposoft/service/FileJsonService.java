/*
 * Uploads a case with an attached file as a multipart POST to Casos and relays the Resultado
 * asynchronously. The description and subject travel as named parts next to the caller-prepared
 * file part. Failures are reported with a null Throwable.
 */
package com.lorranex.android.olymposoft.service;

import com.lorranex.android.olymposoft.domain.Resultado;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public class FileJsonService {

    public static void uploadFileCaseCall(RequestBody description, RequestBody issue, MultipartBody.Part file, final Callback<Resultado> callback) {
        UploadFileCaseCall uploadCaseCall = ServiceFactory.FileJsonCaseCall.create();
        Call<Resultado> call = uploadCaseCall.uploadFile(description,issue,file);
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

    public interface UploadFileCaseCall {
        /**
         * There is no JSON Content-Type header here because the multipart encoding sets its own
         * content type with a boundary. The unnamed file part must carry its own name and filename
         * inside the MultipartBody.Part.
         */
        @Multipart
        @POST("Casos")
        Call<Resultado> uploadFile(@Part("Descripcion") RequestBody description,@Part("Asunto") RequestBody issue, @Part MultipartBody.Part file);
    }
}
