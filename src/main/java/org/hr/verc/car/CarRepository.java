/*
 * Fetches the cars for a raNumber from WebApi and converts the response to Car objects. It works
 * through one shared instance, which keeps the WebApi from the first getInstance call and ignores
 * later arguments.
 */
package org.hr.verc.car;

import android.util.Log;

import java.util.List;

import org.hr.webapi.WebApi;

import retrofit2.Call;
import retrofit2.Response;

public class CarRepository {
    private static CarRepository instance;

    private final WebApi webApi;

    public static CarRepository getInstance(WebApi webApi) {
        if (instance == null) {
            instance = new CarRepository(webApi);
        }

        return instance;
    }

    private CarRepository(WebApi webApi) {
        this.webApi = webApi;
    }

    /**
     * Synchronous!
     */
    public List<Car> getCarsByRa(String raNumber, boolean ignoreCompleted) {
        // Stays null when the call throws or the body is null (Retrofit gives no body for non-2xx
        // responses). Callers therefore get null on failure but an empty list for a successful
        // empty response.
        List<CarModel> carModelList = null;
        try {
            Call<List<CarModel>> call;
            // With ignoreCompleted the call goes to getCarsByRaWithIgnore with a fixed second
            // argument of 1.
            if (ignoreCompleted) {
                call = webApi.getCarsByRaWithIgnore(raNumber, 1);
            } else {
                call = webApi.getCarsByRa(raNumber);
            }
            Response<List<CarModel>> response = call.execute();
            carModelList = response.body();
        } catch (Exception e) {
            Log.e("CarRepository", "getCarsByRa", e);
        }

        if (carModelList == null) {
            return null;
        }

        return CarModel.toCars(carModelList);
    }
}
