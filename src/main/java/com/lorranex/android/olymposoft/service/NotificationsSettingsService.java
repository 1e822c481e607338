/*
 * Reads and changes the resident's notification settings. requestNotificationsSettings GETs the
 * settings list as a TablasResult. actionNotificationsSettings POSTs a caller-built RequestBody to
 * the modify endpoint and returns a Resultado. The two calls are independent, so a caller that
 * wants fresh data after a change has to request it again.
 */
package com.lorranex.android.olymposoft.service;

import com.lorranex.android.olymposoft.domain.Resultado;
import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.model.NotificationSetting;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public class NotificationsSettingsService {

	public static void requestNotificationsSettings(final Callback<TablasResult<NotificationSetting>> callback) {
		ServiceFactory.NotificationsSettingsCall.<NotificationsSettingsCall>create()
			.getNotificationsSettings()
				.enqueue(new Callback<TablasResult<NotificationSetting>>() {
					@Override
					public void onResponse(Call<TablasResult<NotificationSetting>> call, Response<TablasResult<NotificationSetting>> response) {
						callback.onResponse(call, response);
					}
	
					@Override
					public void onFailure(Call<TablasResult<NotificationSetting>> call, Throwable t) {
						// Both failure paths in this class pass null in place of the Throwable, so
						// callers never receive an error cause from it.
						callback.onFailure(call, null);
					}
				});
	}

	/**
	 * Returns at once; body goes out as given, so its JSON shape is entirely up to the caller.
	 */
	public static void actionNotificationsSettings(RequestBody body,
			final Callback<Resultado> callback) {
		ServiceFactory.NotificationsSettingsActionCall.<NotificationsSettingsActionCall>create()
		.actionNotificationsSettings(body)
			.enqueue(new Callback<Resultado>() {
				@Override
				public void onResponse(Call<Resultado> call, Response<Resultado> response) {
					// Runs for any HTTP status, so a rejected change still arrives here and must
					// be told apart with response.isSuccessful().
					callback.onResponse(call, response);
				}

				@Override
				public void onFailure(Call<Resultado> call, Throwable t) {
					callback.onFailure(call, null);
				}
			});
	}
	
	public interface NotificationsSettingsCall {
		@Headers("Content-Type: application/json")
		@GET("ResidentesConfiguracion/GetNotificacionesResidentesAjustes?")
		Call<TablasResult<NotificationSetting>> getNotificationsSettings();
	}

	public interface NotificationsSettingsActionCall {
		@Headers("Content-Type: application/json")
		@POST("ResidentesConfiguracion/ModificarNotificacionResidenteAjuste")
		Call<Resultado> actionNotificationsSettings(@Body RequestBody data);
	}

}
