/*
 * Persists fetched company settings in a private SharedPreferences file and reads some flags back.
 * It works through one process-wide instance built from the first Context passed in.
 */
package org.hr.verc.companysettings;

import android.content.Context;
import android.content.SharedPreferences;

public class CompanySettingsPreferences {
    public static final String PREFERENCE_NAME = "company_settings_preferences";

    private static CompanySettingsPreferences instance;

    private final SharedPreferences sharedPreferences;

    public static CompanySettingsPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new CompanySettingsPreferences(context);
        }

        return instance;
    }

    private CompanySettingsPreferences(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Written with commit(), which writes synchronously, so a read right after this call sees the
     * new values. The keys are the Java field names, not the JSON names.
     */
    public void saveCompanySettings(CompanySettingsModel companySettingsModel) {
        sharedPreferences.edit()
                .putInt("photoVersion", companySettingsModel.photoVersion)
                .putBoolean("addCar", companySettingsModel.addCar)
                .putBoolean("appAlwaysLogin", companySettingsModel.appAlwaysLogin)
                .putBoolean("returnSignature", companySettingsModel.returnSignature)
                .putBoolean("signature", companySettingsModel.signature)
                .putBoolean("usesRaNumber", companySettingsModel.usesRaNumber)
                .putBoolean("usesDrivers", companySettingsModel.usesDrivers)
                .commit();
    }

    /**
     * Defaults to false when settings were never saved or after clear().
     */
    public boolean getUsesRaNumber() {
        return sharedPreferences.getBoolean("usesRaNumber", false);
    }

    public boolean isUsesDrivers() {
        return sharedPreferences.getBoolean("usesDrivers", false);
    }

    /**
     * apply() clears the file in the background but updates the in-memory values at once.
     */
    public void clear() {
        sharedPreferences.edit().clear().apply();
    }
}
