/*
 * Declares the Retrofit HTTP endpoints for watering events: fetch one by id, list the upcoming
 * ones, and send an edited event back with PUT in the request body.
 */
package it.jalvaza.ambrogino;

import it.jalvaza.ambrogino.model.WateringEvent;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface WateringAPIService
{
    @GET("WateringEvent/get/{id}")
    Call<WateringEvent> getWateringEvent(@Path("id") long id);

    @GET("NextWateringEvents")
    Call<List<WateringEvent>> getNextWateringEvents();

    @PUT("WateringEvent/post")
    Call<WateringEvent> postWateringEvent(@Body WateringEvent wateringEvent);

}
