/*
 * Maps one vehicle JSON object through Moshi field names and converts lists of them into the app's
 * Car objects, which keep only the unit number.
 */
package org.hr.verc.car;

import com.squareup.moshi.Json;

import java.util.ArrayList;
import java.util.List;

public class CarModel {
    @Json(name = "externalId")
    public String externalId;

    @Json(name = "unitNumber")
    public String unitNumber;

    @Json(name = "intUnitNumber")
    public long intUnitNumber;

    @Json(name = "vin")
    public String vin;

    @Json(name = "id")
    public long id;

    @Json(name = "licensePlate")
    public String licensePlate;

    @Json(name = "model")
    public String model;

    @Json(name = "dateCreated")
    public String dateCreated;

    public static List<Car> toCars(List<CarModel> carModelList) {
        List<Car> carList = new ArrayList<>(carModelList.size());
        for (CarModel carModel : carModelList) {
            carList.add(toCar(carModel));
        }
        return carList;
    }

    private static Car toCar(CarModel carModel) {
        return new Car(carModel.unitNumber);
    }

    /**
     * A null list gives an empty array. Element i is the unit number of car i, and CarDialog
     * relies on this to map a selected row back to its car.
     */
    public static String[] toUnitNumbers(List<Car> carList) {
        if (carList == null) {
            return new String[0];
        }

        String[] unitNumbers = new String[carList.size()];
        for (int i = 0; i < carList.size(); i++) {
            unitNumbers[i] = carList.get(i).unitNumber;
        }
        return unitNumbers;
    }
}
