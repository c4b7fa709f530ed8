package org.hr.verc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.preference.PreferenceManager;

public class Utils {
    private Utils() {}

    // checks if there is internet
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * True when the "wifi_only" setting is on (the upload then waits for an unmetered network) and
     * the current network is metered.
     */
    public static boolean isWiFiRequiredForSync(Context context) {
        boolean uploadWifiOnly = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("wifi_only", false);
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return uploadWifiOnly && connectivityManager.isActiveNetworkMetered();
    }
}
