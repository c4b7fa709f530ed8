/*
 * Builds the settings screen from the app_setting XML and attaches behavior to three preferences:
 * logout, location and app language. Logout clears stored data through PreferenceLab and restarts
 * at the sign-in screen in a new task. The location switch asks for coarse-location permission
 * when turned on, and the language choice sets the application locales.
 */
package org.hr.verc;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.os.LocaleListCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.hr.damageid.R;

public class MainSettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.app_setting, rootKey);

        Preference logout = findPreference("logout");

        logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                PreferenceLab preferenceLab = PreferenceLab.get(getContext());
                // The stored data is cleared before Login starts, so the sign-in screen sees no
                // previous session.
                preferenceLab.clear();

                Intent i = new Intent(getContext(), Login.class);
                // CLEAR_TASK together with NEW_TASK removes every existing activity, so Back
                // cannot return to screens from before logout.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);

                return true;
            }
        });

        Preference location = findPreference("location_key");
        location.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Permission is requested only when switching on without it; returning true saves
                // the new value whether or not permission is later granted.
                if (((boolean) newValue) &&
                        ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
                    requestPermissions(permissions, 1034);
                }
                return true;
            }
        });

        Preference appLanguage = findPreference("app_language");
        appLanguage.setOnPreferenceChangeListener((preference, newValue) -> {
             // newValue is the selected entry's language tag; the locale applies app-wide and may
             // recreate activities.
             AppCompatDelegate.setApplicationLocales(
                    LocaleListCompat.forLanguageTags(newValue.toString())
            );
            return true;
        });
    }
}
