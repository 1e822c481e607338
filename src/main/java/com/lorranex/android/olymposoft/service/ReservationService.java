/*
 * Works with reservations through three independent calls: a GET listing rows of
 * INSTALACIONES_RESERVAS, a POST to Reservas returning a Resultado, and a POST to ReservasId
 * returning a ReservaId<Reservation>. Every method builds its Retrofit interface, enqueues the
 * call and relays the response or the Throwable to the caller's callback. None returns data
 * directly, and concurrent calls may finish in any order.
 */
package com.lorranex.android.olymposoft.service;

import com.lorranex.android.olymposoft.domain.ReservaId;
import com.lorranex.android.olymposoft.domain.Resultado;
import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.model.Reservation;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public class ReservationService {

	/**
	 * Lists reservations from the INSTALACIONES_RESERVAS table.
	 */
	public static void request(Callback<TablasResult<Reservation>> callback) {
		// callback is not declared final, but the anonymous class may capture it because it is
		// effectively final.
		ServiceFactory.ReservationCall.<ReservationCall>create().call()
				.enqueue(new Callback<TablasResult<Reservation>>() {
					@Override
					public void onResponse(Call<TablasResult<Reservation>> call, Response<TablasResult<Reservation>> response) {
						// Called for error statuses too, so the caller must check isSuccessful()
						// before using body().
						callback.onResponse(call, response);
					}
	
					@Override
					public void onFailure(Call<TablasResult<Reservation>> call, Throwable t) {
						callback.onFailure(call, t);
					}
				});
	}

	/**
	 * Posts the body unchanged to Reservas through actionReservation.
	 */
	public static void actionReservation(RequestBody body,
			final Callback<Resultado> callback) {
		ServiceFactory.ReservationActionCall.<ReservationActionCall>create()
		.actionReservation(body)
			.enqueue(new Callback<Resultado>() {
				@Override
				public void onResponse(Call<Resultado> call, Response<Resultado> response) {
					callback.onResponse(call, response);
				}

				@Override
				public void onFailure(Call<Resultado> call, Throwable t) {
					callback.onFailure(call, t);
				}
			});	
	}

	/**
	 * Posts to ReservasId and, like the other two methods here, forwards the real Throwable.
	 */
	public static void getReservaId(RequestBody data,
			final Callback<ReservaId<Reservation>> callback) {
		// data goes as a POST body rather than a query, so whatever selects the result travels
		// inside the JSON, not the URL.
		ServiceFactory.ReservaIdCall.<ReservaIdCall>create()
			.getReservaId(data)
				.enqueue(new Callback<ReservaId<Reservation>>() {
					@Override
					public void onResponse(Call<ReservaId<Reservation>> call, Response<ReservaId<Reservation>> response) {
						callback.onResponse(call, response);
					}
	
					@Override
					public void onFailure(Call<ReservaId<Reservation>> call, Throwable t) {
						callback.onFailure(call, t);
					}
				});
	}
	
	/**
	 * The table name is fixed in the relative URL, so this GET takes no arguments.
	 */
	public interface ReservationCall {
		@Headers("Content-Type: application/json")
		@GET("Tablas?tabla=INSTALACIONES_RESERVAS")
		Call<TablasResult<Reservation>> call();
	}

	public interface ReservationActionCall {
		@Headers("Content-Type: application/json")
		@POST("Reservas")
		Call<Resultado> actionReservation(@Body RequestBody data);
	}

	public interface ReservaIdCall {
		@Headers("Content-Type: application/json")
		@POST("ReservasId")
		Call<ReservaId<Reservation>> getReservaId(@Body RequestBody data);
	}

}
