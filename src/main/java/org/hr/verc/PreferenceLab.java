package org.hr.verc;

import android.content.Context;
import android.content.SharedPreferences;

import org.hr.verc.companysettings.CompanySettingsPreferences;
import org.hr.verc.driver.DriverPreferences;
import org.hr.verc.template.TemplatePreferences;

/**
 * Hands out the app's preference stores. Keeps only the application context.
 */
public class PreferenceLab {
    private static PreferenceLab instance;

    private final Context appContext;

    public static PreferenceLab get(Context context) {
        if (instance == null) {
            instance = new PreferenceLab(context.getApplicationContext());
        }
        return instance;
    }

    private PreferenceLab(Context appContext) {
        this.appContext = appContext;
    }

    public SharedPreferences getMyPreferences() {
        return appContext.getSharedPreferences("myPref", Context.MODE_PRIVATE);
    }

    public CompanySettingsPreferences getCompanySettingsPreferences() {
        return CompanySettingsPreferences.getInstance(appContext);
    }

    public DriverPreferences getDriverPreferences() {
        return DriverPreferences.getInstance(appContext);
    }

    /**
     * Log-out: drops the access key and case state in "myPref" and the stored company settings,
     * drivers and template. The remembered credentials in "securePref" stay for the Login form.
     */
    public void clear() {
        getMyPreferences().edit().clear().apply();
        getCompanySettingsPreferences().clear();
        getDriverPreferences().clear();
        TemplatePreferences.getInstance(appContext).clear();
    }
}
