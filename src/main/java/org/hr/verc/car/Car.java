/*
 * Holds one vehicle as the app uses it, identified only by its unit number.
 */
package org.hr.verc.car;

public class Car {
    public String unitNumber;

    public Car(String unitNumber) {
        this.unitNumber = unitNumber;
    }
}
