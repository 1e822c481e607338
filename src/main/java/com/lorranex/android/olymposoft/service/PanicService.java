/*
 * Sends a panic alert as a POST to Panic with the caller's RequestBody. The server's Resultado is
 * relayed to the caller's callback when Retrofit finishes asynchronously.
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

public class PanicService {

	public static void actionPanic(RequestBody body,
			final Callback<Resultado> callback) {
		ServiceFactory.PanicActionCall.<PanicActionCall>create()
			.actionPanic(body)
				.enqueue(new Callback<Resultado>() {
					@Override
					public void onResponse(Call<Resultado> call, Response<Resultado> response) {
						callback.onResponse(call, response);
					}

					@Override
					public void onFailure(Call<Resultado> call, Throwable t) {
						// The failure cause is dropped and null is forwarded, so callers can tell
						// only that the alert was not delivered.
						callback.onFailure(call, null);
					}
				});
	}

	public interface PanicActionCall {
		@Headers("Content-Type: application/json")
		@POST("Panic")
		Call<Resultado> actionPanic(@Body RequestBody data);
	}

}
