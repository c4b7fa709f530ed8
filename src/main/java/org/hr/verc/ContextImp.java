/*
 * Wraps an Android application context to give string settings from the plain "myPref" file and
 * AWS keys from an obscured "securePref" file, behind ContextInterface.
 */
package org.hr.verc;

import android.content.Context;
import android.content.SharedPreferences;

import org.hr.libs.ObscuredSharedPreferences;

public class ContextImp implements ContextInterface {

    private Context appContext;

    private SharedPreferences myPref;

    public ContextImp(final Context context) {
        // Keeps only the application context, so holding this object does not retain an activity.
        appContext = context.getApplicationContext();
    }

    @Override
    public void setStringPreference(String key, String value) {
        SharedPreferences.Editor edit = appContext.getSharedPreferences("myPref", Context.MODE_PRIVATE).edit();
        edit.putString(key, value);
        // commit writes synchronously, so a read right after sees the new value.
        edit.commit();
    }

    @Override
    public String getSecureStringPreference(String key) {
        // Only the two AWS key names are served, each falling back to an empty string when unset;
        // any other key yields null.
        ObscuredSharedPreferences sp = new ObscuredSharedPreferences(appContext, appContext.getSharedPreferences("securePref", Context.MODE_PRIVATE));
        switch (key) {
            case "awsAccessKeyId":
            case "awsSecretAccessKey":
                return sp.getString(key, "");
            default:
            {
                return null;
            }
        }
    }

    @Override
    public String getStringPreference(String key) {

        myPref = appContext.getSharedPreferences("myPref", Context.MODE_PRIVATE);
        // Known keys get fixed defaults, e.g. a missing photoVersion reads as "7" and photos as
        // the empty JSON array "[]"; unknown keys return null.
        switch (key) {
            case "photoVersion":
                return myPref.getString("photoVersion", "7");
            case "carId":
                return myPref.getString("carId", "-1");
            case "beforeAfter":
                return myPref.getString("beforeAfter", "-1");
            case "caseNumber":
                return myPref.getString("caseNumber", "-1");
            case "currentPhotoId":
                return myPref.getString("currentPhotoId", "-1");
            case "photos":
                return myPref.getString("photos", "[]");
            case "flashMode":
                return myPref.getString("flashMode", "off");
            default: {
                return null;
            }
        }
    }

    @Override
    public String getBasePath() {
        return appContext.getFilesDir().getAbsolutePath();
    }
}
