package org.hr.verc.driver;

/**
 * One driver name; toString gives the name, which the suggestion list shows and writes into the
 * driver field.
 */
public class Driver {
    public final String name;

    public Driver(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
