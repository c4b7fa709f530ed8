/*
 * Gives the app one shared access point to the device's coarse location. getLocation reads the
 * network provider's last known fix, returning null if the coarse permission is missing.
 * locationToString turns that fix into text: "city, state, country" when reverse geocoding
 * succeeds, "lat: x, long: y" when it cannot, and an empty string with no fix. updateLocation
 * requests one fresh network fix, so a later getLocation can see a newer last-known location.
 */
package org.hr.verc.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationLab {
    /**
     * Created lazily by getInstance. Later calls return the same object, whatever context they
     * pass.
     */
    private static LocationLab instance;

    private final LocationManager locationManager;
    private final Context appContext;

    /**
     * Stores the application context rather than the caller's, so the shared instance does not
     * keep an activity alive.
     */
    public static LocationLab getInstance(@NonNull Context context){
        if (instance == null){
            instance = new LocationLab(context.getApplicationContext());
        }

        return instance;
    }

    public LocationLab(@NonNull Context context) {
        appContext = context;
        locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
    }

    @Nullable
    @RequiresPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    public Location getLocation(){
        // The permission is checked again at run time, so callers without it get null instead of
        // an exception.
        if (ContextCompat
                .checkSelfPermission(appContext,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        String locationProvider = LocationManager.NETWORK_PROVIDER;
        return locationManager.getLastKnownLocation(locationProvider);
    }

    /**
     * Returns one of three results. An empty string means no fix. "lat: …, long: …" is returned
     * when the geocoder throws or its first address lacks locality, admin area or country code.
     * Otherwise the result is "locality, admin area, country code". The Geocoder call is blocking
     * network I/O.
     */
    public String locationToString(){
        String locationAdd = "";
        Location loc = getLocation();
        if(loc == null){
            Log.d("LocationLab", "location == null");
            return locationAdd;
        }
        Double lat = loc.getLatitude();
        Log.d("LocationLab", "lat: "+ lat.toString());
        Double lon = loc.getLongitude();
        Log.d("LocationLab", "long: "+ lon.toString());
        locationAdd = "lat: " + lat.toString() + ", long: " + lon.toString();
        Geocoder gcd = new Geocoder(appContext, Locale.getDefault());
        List<Address> addresses;
        try {
            addresses = gcd.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
        } catch (IOException ex) {
            Log.e("LocationLab","locationToString()", ex);
            Log.d("LocationLab", "Error finding location:");
            return locationAdd;
        }
        // An empty or null address list keeps the latitude/longitude text.
        if(addresses == null || addresses.isEmpty()){
            Log.d("LocationLab", "Location list is empty:");
        }else {
            String city = addresses.get(0).getLocality();
            String state = addresses.get(0).getAdminArea();
            String country = addresses.get(0).getCountryCode();
            if(city == null || state == null || country == null){
                Log.d("LocationLab", "City or State or country are unknown");
                return locationAdd;
            }else {
                locationAdd = city + ", " + state + ", " + country;
            }
        }

        return locationAdd;
    }

    /**
     * Tries to update location
     */
    @RequiresPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    public void updateLocation(){
        if (ContextCompat
                .checkSelfPermission(appContext,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        String locationProvider = LocationManager.NETWORK_PROVIDER;
        // The listener ignores every callback; only the request itself matters. The null looper
        // makes callbacks use the calling thread's Looper, so this must run on a thread that has
        // one, such as the main thread.
        locationManager.requestSingleUpdate(locationProvider, new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        }, null);
    }

    /**
     * Reports whether location is switched on at the system level, independently of the app's
     * permission.
     */
    public Boolean isLocationEnabled(){
        return LocationManagerCompat.isLocationEnabled(locationManager);
    }
}
