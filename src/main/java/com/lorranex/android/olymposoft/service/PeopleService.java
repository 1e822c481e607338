/*
 * Loads people records in two ways: a text search against the personas table, and the list from
 * GetPersonasFrecuentesPropiedad. Both methods create their Retrofit interface, enqueue the GET
 * and relay the result unchanged, so they return before any data arrives.
 */
package com.lorranex.android.olymposoft.service;

import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.model.Person;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Headers;

public class PeopleService {

    /**
     * person becomes the persona query value next to the fixed tabla=personas; for example "abc"
     * yields Tablas?tabla=personas&persona=abc, and a null person leaves persona out.
     */
    public static void searchPeople(final String person, final Callback<TablasResult<Person>> callback) {
        ServiceFactory.PeopleCall.<PeopleCall>create()
                .searchPeople(person)
                    .enqueue(new Callback<TablasResult<Person>>() {
                        @Override
                        public void onResponse(Call<TablasResult<Person>> call, Response<TablasResult<Person>> response) {
                            // Called for error statuses too, so an empty or failed search must be
                            // detected from the response itself.
                            callback.onResponse(call, response);
                        }

                        @Override
                        public void onFailure(Call<TablasResult<Person>> call, Throwable t) {
                            // Passes null instead of the Throwable, as requestFrequentPeople also
                            // does.
                            callback.onFailure(call, null);
                        }
                    });
    }

    public static void requestFrequentPeople(final Callback<TablasResult<Person>> callback) {
        ServiceFactory.FrequentPeopleCall.<FrequentPeopleCall>create()
                .getFrequentPeople()
                    .enqueue(new Callback<TablasResult<Person>>() {
                        @Override
                        public void onResponse(Call<TablasResult<Person>> call, Response<TablasResult<Person>> response) {
                            callback.onResponse(call, response);
                        }

                        @Override
                        public void onFailure(Call<TablasResult<Person>> call, Throwable t) {
                            // The failure cause is discarded here as well.
                            callback.onFailure(call, null);
                        }
                    });
    }

    public interface PeopleCall {
        @Headers("Content-Type: application/json")
        @GET("Tablas?tabla=personas")
        Call<TablasResult<Person>> searchPeople(@retrofit2.http.Query("persona") String person);
    }

    /**
     * The URL carries no parameters of its own.
     */
    public interface FrequentPeopleCall {
        @Headers("Content-Type: application/json")
        @GET("Residentes/GetPersonasFrecuentesPropiedad?")
        Call<TablasResult<Person>> getFrequentPeople();
    }
}
