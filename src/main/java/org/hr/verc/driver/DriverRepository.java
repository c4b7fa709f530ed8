/*
 * Loads the driver list from WebApi and stores the chosen driver's name through DriverPreferences.
 * It works through one shared instance whose dependencies come from the first getInstance call.
 */
package org.hr.verc.driver;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.hr.webapi.WebApi;

import retrofit2.Response;

public class DriverRepository {
    private static DriverRepository instance;

    private final WebApi webApi;
    private final DriverPreferences driverPreferences;

    public static DriverRepository getInstance(WebApi webApi, DriverPreferences driverPreferences) {
        if (instance == null) {
            instance = new DriverRepository(webApi, driverPreferences);
        }

        return instance;
    }

    private DriverRepository(WebApi webApi, DriverPreferences driverPreferences) {
        this.webApi = webApi;
        this.driverPreferences = driverPreferences;
    }

    public List<Driver> getDrivers() {
        // Never returns null. The list stays empty when the request throws, the response is
        // unsuccessful, or its body is null.
        List<Driver> drivers = new ArrayList<>();

        try {
            // execute() blocks the calling thread until the response arrives.
            Response<List<String>> driversResponse = webApi.getDrivers().execute();

            // Add drivers if response is successful.
            if (driversResponse.isSuccessful()) {
                List<String> driversAsStringList = driversResponse.body();
                if (driversAsStringList != null) {
                    drivers = DriverMapper.toDrivers(driversAsStringList);
                }
            }
        } catch (Exception e) {
            Log.e("DriverRepository", "getDrivers", e);
        }

        return drivers;
    }

    public void saveSelectedDriverName(String name) {
        driverPreferences.saveSelectedDriverName(name);
    }

}
