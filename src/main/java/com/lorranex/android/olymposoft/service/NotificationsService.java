/*
 * Reads resident notifications from the server in two ways: the whole list from the
 * NOTIFICACIONES_RESIDENTES table, or one entry by id from Notificaciones. Each method builds its
 * Retrofit interface, enqueues the call and relays the result, so both return before any data
 * arrives.
 */
package com.lorranex.android.olymposoft.service;

import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.model.Notification;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Headers;

public class NotificationsService {

	public static void requestAllNotifications(final Callback<TablasResult<Notification>> callback) {
		ServiceFactory.NotificationsCall.<NotificationsCall>create()
			.getNotifications()
				.enqueue(new Callback<TablasResult<Notification>>() {
					@Override
					public void onResponse(Call<TablasResult<Notification>> call, Response<TablasResult<Notification>> response) {
						callback.onResponse(call, response);
					}
	
					@Override
					public void onFailure(Call<TablasResult<Notification>> call, Throwable t) {
						// Unlike requestNotification, this path forwards the real Throwable to the
						// caller.
						callback.onFailure(call, t);
					}
				});
	}

	public static void requestNotification(int id,
			final Callback<TablasResult<Notification>> callback) {
		ServiceFactory.NotificationCall.<NotificationCall>create()
			.getNotification(id)
				.enqueue(new Callback<TablasResult<Notification>>() {
					@Override
					public void onResponse(Call<TablasResult<Notification>> call, Response<TablasResult<Notification>> response) {
						callback.onResponse(call, response);
					}
	
					@Override
					public void onFailure(Call<TablasResult<Notification>> call, Throwable t) {
						// Here the cause is replaced with null, so a caller that shares one
						// callback between both methods must not rely on t being set.
						callback.onFailure(call, null);
					}
				});
	}

	public interface NotificationsCall {
		@Headers("Content-Type: application/json")
		@GET("Tablas?tabla=NOTIFICACIONES_RESIDENTES")
		Call<TablasResult<Notification>> getNotifications();
	}

	public interface NotificationCall {
		@Headers("Content-Type: application/json")
		@GET("Notificaciones")
		Call<TablasResult<Notification>> getNotification(@retrofit2.http.Query("id") int id);
	}

}
