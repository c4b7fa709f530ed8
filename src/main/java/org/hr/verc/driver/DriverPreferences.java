/*
 * Remembers the selected driver's name under a single key in a private SharedPreferences file. It
 * works through one shared instance built from the first Context given.
 */
package org.hr.verc.driver;

import android.content.Context;
import android.content.SharedPreferences;

public class DriverPreferences {
    public static final String PREFERENCE_NAME = "driver_preferences";

    private static DriverPreferences instance;

    private final SharedPreferences sharedPreferences;

    public static DriverPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new DriverPreferences(context);
        }
        return instance;
    }

    private DriverPreferences(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public void saveSelectedDriverName(String name) {
        // apply() writes to disk in the background; the new value can be read at once.
        sharedPreferences.edit().putString("name", name).apply();
    }

    public String getSelectedDriverName() {
        // Returns an empty string when no name was saved or after clear().
        return sharedPreferences.getString("name", "");
    }

    public void clear() {
        sharedPreferences.edit().clear().apply();
    }
}
