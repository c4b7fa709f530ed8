/*
 * Builds an error report and posts it to a logging endpoint on a background AsyncTask. The report
 * holds case number, car id, failure time, message, stack trace and device info, and is sent as a
 * one-element array. AppLogCreation gathers the data on the caller's thread, then hands the body,
 * endpoint path and access token to PostLogToServer. That task resolves a missing token from
 * preferences, sends a JSON POST and reads the reply. Failures at any step are printed and
 * swallowed, so nothing is reported back to the caller.
 */
package org.hr.verc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppLogService {

    /**
     * Only the execute call leaves the caller's thread; any exception before it is printed and
     * swallowed, so callers never learn whether logging happened.
     */
    public static void AppLogCreation(String errorMessage, String stackTrace, String carId, Context context, String caseNumber, String accToken) {

        try {

            String version = Build.VERSION.RELEASE;
            String uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String model = Build.MODEL;
            // Stays null if the package lookup fails; reading versionName below then throws inside
            // the inner try.
            PackageInfo pInfo = null;
            try {
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            try {
                String appversion = pInfo.versionName;

                jsonObject.put("caseNumber", caseNumber);
                jsonObject.put("carId", carId);
                // Failure time as epoch milliseconds, stored as a string.
                jsonObject.put("dateFailed", String.valueOf(System.currentTimeMillis()));
                jsonObject.put("message", errorMessage);
                jsonObject.put("stackTrace", stackTrace);
                JSONObject deviceInfo = new JSONObject();
                deviceInfo.put("version", version);
                deviceInfo.put("model", model);
                deviceInfo.put("platform", "Android");
                deviceInfo.put("appVersion", appversion);
                deviceInfo.put("uuid", uuid);

                jsonObject.put("deviceInfo", deviceInfo);
                // The object is added only after every put succeeds, so any failure above leaves
                // the array empty and "[]" is still posted.
                jsonArray.put(jsonObject);

            } catch (Exception e) {
                e.printStackTrace();
            }
            PostLogToServer postLogToServer = new PostLogToServer();
            // Argument order is what doInBackground reads: JSON body, endpoint path relative to
            // the base URL, then the access token, which may be null.
            postLogToServer.execute(jsonArray.toString(), "api/mobileLog/error", accToken);

        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Performs the POST off the main thread; it takes three string parameters and ignores its own
     * result.
     */
    static class PostLogToServer extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {

            Context context = ApplicationContext.getContext();

            String accessToken = params[2];
            // A null token falls back to the "accessKey" preference, or to the literal "-1" when
            // that key is unset; the context is only used on this path.
            if (accessToken == null) {
                try {
                    SharedPreferences prefs = context.getSharedPreferences("myPref", Context.MODE_PRIVATE);
                    accessToken = prefs.getString("accessKey", "-1");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            URL url;
            HttpURLConnection urlConnection = null;
            OutputStream out = null;
            InputStream in = null;
            BufferedReader bufferedReader;
            try {
                url = new URL("https://app.damageid.com/" + params[1]);
                String jsonString = params[0];
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // The fixed length must be the UTF-8 byte count, not the char count, or it will
                // not match the bytes written: "é" is one char but two bytes.
                urlConnection.setFixedLengthStreamingMode(jsonString.getBytes("utf-8").length);
                urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                urlConnection.setRequestProperty("Authorization", "DID " + accessToken);
                // Both timeouts are 120000 ms, that is two minutes.
                urlConnection.setReadTimeout(120000);
                urlConnection.setConnectTimeout(120000);
                urlConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                urlConnection.setRequestProperty("Connection", "Close");
                urlConnection.connect();

                out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(jsonString.getBytes("utf-8"));
                out.flush();
                String line;
                in = urlConnection.getInputStream();
                bufferedReader = new BufferedReader(new InputStreamReader(in));
                StringBuilder stringBuilder = new StringBuilder();
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                // parsed only to validate that the response is JSON
                new JSONObject(stringBuilder.toString());
                // Reached only when the reply parsed as a JSON object; otherwise the JSONException
                // goes to the catch below and nothing is logged here.
                Log.i("Sve sta saljem",  stringBuilder.toString());

            } catch (Exception exception) {
                // Connection errors, error statuses (getInputStream throws for those) and non-JSON
                // replies all end here and are only printed.
                exception.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The result is always null and the task defines no onPostExecute, so the server reply
            // never reaches the caller.
            return null;
        }
    }
}
