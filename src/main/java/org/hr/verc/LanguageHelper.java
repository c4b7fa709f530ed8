/*
 * Applies the app's chosen language to its resources by reading a language code from default
 * shared preferences, storing the device language on first run, then setting that locale as the
 * default and updating the application context's resource configuration.
 */
package org.hr.verc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.preference.PreferenceManager;

import java.util.Locale;

public class LanguageHelper {
    /**
     * Preferences come from contextAct, while only contextApp's resources are updated.
     */
    public static void setLocale(Context contextAct, Context contextApp) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(contextAct);
        String sLanguage = preferences.getString("app_language", "-1");

        // "-1" means no language saved yet: store the device language
        if (sLanguage.equals("-1")) {
            sLanguage = Locale.getDefault().getLanguage();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("app_language", sLanguage);
            editor.apply();
        }

        // Only a language code is used, so "de" gives a locale with no country or region.
        Locale locale = new Locale(sLanguage);
        Locale.setDefault(locale);
        // The configuration is newly built rather than copied, so every field except locale keeps
        // its default value.
        Configuration config = new Configuration();
        config.locale = locale;

        contextApp.getResources().updateConfiguration(config, contextApp.getResources().getDisplayMetrics());
    }
}
