/*
 * Turns driver names from the API into Driver objects, one per string and in the same order, after
 * StringFormatter.capitalizeEachFirstLetterOnly reformats each name.
 */
package org.hr.verc.driver;

import java.util.ArrayList;
import java.util.List;

import org.hr.verc.StringFormatter;

public class DriverMapper {
    private DriverMapper() {}

    static List<Driver> toDrivers(List<String> driversAsString) {
        List<Driver> drivers = new ArrayList<>();
        for (String driverAsString : driversAsString) {
            drivers.add(toDriver(driverAsString));
        }
        return drivers;
    }

    static Driver toDriver(String driverAsString) {
        return new Driver(StringFormatter.capitalizeEachFirstLetterOnly(driverAsString));
    }
}
