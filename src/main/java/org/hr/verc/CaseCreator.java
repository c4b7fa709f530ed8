/*
 * Creates a damage case, either through the server or only in the local database, based on a
 * stored "isNewCase" flag, and then hands the stored case to SyncActivity. createCase reads its
 * inputs from the "myPref" shared preferences. When the flag is nonzero it shows a progress dialog
 * and runs PostCreateCase, which posts JSON off the UI thread and returns either the server body
 * or a built error object keyed by error_response_code. onPostExecute branches on that code: a
 * 400, 401, 403 or 404 leads to Login, network failures show a toast, and a server msg of "2"
 * yields a case number that is inserted locally the same way the offline branch inserts its case.
 * Both success paths cast the context to Activity to finish it.
 */
package org.hr.verc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.hr.damageid.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.hr.model.CaseDataSet;
import org.hr.verc.companysettings.CompanySettingsPreferences;
import org.hr.verc.driver.DriverPreferences;
import org.hr.verc.unsyncedcases.SyncActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class CaseCreator {
    /**
     * Shared store for unit, car, case and access-key values; the background task clears this same
     * store when the server answers 400, 401, 403 or 404.
     */
    private final SharedPreferences preferences;
    /**
     * Assigned only on the server path and left null on the local path, which is why each
     * dismissal first checks it for null.
     */
    private ProgressDialog progressDialog = null;
    private final Context context;
    /**
     * Recorded by createCase so that onPostExecute, which runs later on the server path, can pass
     * the same template id to assignLocalCaseToPhotos.
     */
    private int templateId;

    /**
     * Re-read from preferences before each use; it becomes the Authorization header value and is
     * stored with the local case row.
     */
    private String accessKey = null;

    private CompanySettingsPreferences companySettingsPreferences;
    private DriverPreferences driverPreferences;

    /**
     * Read once in the constructor; when false the RA number is left out of the request body even
     * though createCase always passes it to the task.
     */
    boolean usesRaNumber;

    /**
     * All settings are read at construction, so a setting changed afterwards is not seen by this
     * instance.
     */
    public CaseCreator(Context context) {
        this.context = context;

        preferences = context.getSharedPreferences("myPref", Context.MODE_PRIVATE);
        companySettingsPreferences = PreferenceLab.get(context).getCompanySettingsPreferences();
        driverPreferences = PreferenceLab.get(context).getDriverPreferences();

        usesRaNumber = CompanySettingsPreferences.getInstance(context.getApplicationContext()).getUsesRaNumber();
    }

    /**
     * Both normal paths return null, because the server result is handled later in onPostExecute.
     * A non-null object is returned only from the catch block, when Utils.isNetworkAvailable
     * reports false; that object carries status "6".
     */
    public JSONObject createCase(Integer insurance, String signature, int templateId) {
        this.templateId = templateId;

        try {
            // A missing flag defaults to "-1", which is nonzero, so the server path runs unless
            // the stored flag is exactly "0". A non-numeric value throws NumberFormatException and
            // lands in the catch below.
            int isNewCase = Integer.valueOf(preferences.getString("isNewCase", "-1")).intValue();
            if (isNewCase != 0) {
                // The dialog is dismissed either in onPostExecute or in the catch below if the
                // task launch itself throws.
                progressDialog = ProgressDialog.show(context, "In Progress", "Saving New Case");
                String unitNumber = preferences.getString("unitNumber", "-1");
                String raNumber = preferences.getString("raNumber", "");
                // Parameter order is fixed by doInBackground: 0 = stored unit number, 1 = the
                // insurance argument (returned as "insurance"), 2 = signature, 3 = template id, 4
                // = RA number.
                new PostCreateCase().execute(unitNumber, String.valueOf(insurance), signature, String.valueOf(templateId), raNumber);
            } else {
                // Local path: the case is stored under the saved caseNumber without contacting the
                // server.
                Toast.makeText(context, R.string.case_is_being_processed, Toast.LENGTH_LONG).show();

                String unitNumber = preferences.getString("unitNumber", "-1");
                String carId = preferences.getString("carId", "0");
                String licensePlate = preferences.getString("licensePlate", "-1");
                String model = preferences.getString("model", "-1");
                String caseNumber = preferences.getString("caseNumber", "-1");
                String beforeAfter = preferences.getString("beforeAfter", "0");
                int photosAfter = Integer.parseInt(preferences.getString("photosAfter", "-1"));
                this.accessKey = preferences.getString("accessKey", "-1");

                EntriesDBAdapter dbAdapter = EntriesDBAdapter.getInstance();
                // insertCase returns the new row id, which is narrowed to int and used to tag the
                // car's photos that share this beforeAfter value and template. A missing carId
                // defaults to "0" and parses cleanly.
                long caseRowId = dbAdapter.insertCase(caseNumber, beforeAfter, licensePlate, model,
                        insurance, this.accessKey);
                dbAdapter.assignLocalCaseToPhotos(Integer.parseInt(carId),
                        beforeAfter, (int) caseRowId, templateId);

                // The case is read back by case number and beforeAfter to build the CaseDataSet
                // for SyncActivity, and this adapter is closed after the lookup.
                EntriesDBAdapter lookupAdapter = EntriesDBAdapter.getInstance();
                CaseDataSet caseDataSet = lookupAdapter.getNotYetUploadedCase(caseNumber, beforeAfter);
                lookupAdapter.close();

                // SyncActivity is started before the current activity finishes. The cast that
                // follows requires context to be an Activity; any other context throws into the
                // catch below.
                SyncActivity.start(context, caseDataSet);

                ((Activity) context).finish();
            }
        } catch (Exception ex) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            ex.printStackTrace();
            AppLogService.AppLogCreation("Exception while creating case PictureSet-createCase",
                    Log.getStackTraceString(ex),
                    preferences.getString("carId", "0"), context, null, null);

            // When the check reports a network, only a toast is shown and the method falls through
            // to return null.
            if (Utils.isNetworkAvailable(context)) {
                Toast.makeText(context, R.string.check_your_internet_connection, Toast.LENGTH_LONG).show();
            } else {
                JSONObject response = new JSONObject();
                try {
                    response.put("status", "6");
                    response.put("message", "Check your internet connection.");
                } catch (JSONException ex1) {
                    ex1.printStackTrace();
                    AppLogService.AppLogCreation("Exception while checking network avaliability PictureSet-createCase", Log.getStackTraceString(ex), preferences.getString("carId", "0"), context, null, null);
                }
                return response;
            }
        }
        return null;
    }

    /**
     * As a non-static inner class it reads the outer preferences, progressDialog, templateId and
     * accessKey directly. doInBackground never throws to the framework; every outcome becomes a
     * JSONObject or null.
     */
    private class PostCreateCase extends AsyncTask<String, Void, JSONObject> {
        private static final String ERROR_CODE_KEY = "error_response_code";

        /**
         * Local codes kept outside the HTTP status range, so onPostExecute can tell them apart
         * from the 400, 401, 403 and 404 values stored under the same key.
         */
        private static final int NO_NETWORK = 9991;
        private static final int REQUEST_FAILED = 9992;

        @Override
        protected JSONObject doInBackground(String... datas) {
            HttpURLConnection urlConnection = null;
            InputStream in = null;
            OutputStream os = null;
            try {
                String templateId = datas[3];
                String raNumber = datas[4];

                try {
                    // Read again on the worker thread so the header uses whatever key is stored at
                    // send time.
                    accessKey = preferences.getString("accessKey", "-1");
                } catch (Exception ex) {
                    AppLogService.AppLogCreation("Exception while getting accessKey PictureSet-PostCreateCase", Log.getStackTraceString(ex), preferences.getString("carId", "0"), context, null, null);
                }

                URL urlServer = new URL("https://app.claims-portal.example/api/case/create");
                JSONObject myDataObject = new JSONObject();
                myDataObject.put("unitNumber", datas[0]);
                if (usesRaNumber) myDataObject.put("raNumber", raNumber);

                // getSelectedDriverName must return non-null here; otherwise the exception is
                // handled as a failed request.
                if (companySettingsPreferences.isUsesDrivers() && !driverPreferences.getSelectedDriverName().isEmpty()) {
                    myDataObject.put("driverNameOut", driverPreferences.getSelectedDriverName());
                }
                // A null signature omits the key rather than sending a JSON null.
                if (datas[2] != null) myDataObject.put("signature", datas[2]);
                myDataObject.put("templateId", templateId);

                String myData = myDataObject.toString();
                urlConnection = (HttpURLConnection) urlServer.openConnection();
                urlConnection.setReadTimeout(30000);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                // Fixed-length mode needs the exact byte count. getBytes() uses the platform
                // default charset both here and at the write, so the declared length matches the
                // bytes sent.
                urlConnection.setFixedLengthStreamingMode(myData.getBytes().length);
                urlConnection.setRequestProperty("Authorization", "DID " + accessKey);
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                urlConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                urlConnection.setRequestProperty("Connection", "Close");

                // The body must be written after connect and before getResponseCode, which is what
                // sends the request.
                urlConnection.connect();

                os = new BufferedOutputStream(urlConnection.getOutputStream());
                os.write(myData.getBytes());
                os.flush();

                // Only these four statuses are read from the error stream. For any other status of
                // 400 or above, getInputStream throws IOException, and the request ends in the
                // catch as REQUEST_FAILED or NO_NETWORK.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST ||
                        urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED ||
                        urlConnection.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN ||
                        urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    in = urlConnection.getErrorStream();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder builder = new StringBuilder();
                    String aux = "";

                    while ((aux = reader.readLine()) != null) {
                        builder.append(aux);
                    }

                    // The error body must be JSON; a non-JSON body throws here and is reported by
                    // the catch instead of triggering the logout below.
                    JSONObject json = new JSONObject(builder.toString());
                    // clear() removes every key in the store, including unit, car and case values,
                    // before the three login keys are written as null.
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.clear();
                    edit.putString("username", null);
                    edit.putString("fullName", null);
                    edit.putString("accessKey", null);
                    edit.commit();

                    // The status is attached so onPostExecute can route to Login. That branch
                    // calls getString("message"), so a body without "message" throws there and is
                    // only logged.
                    json.put(ERROR_CODE_KEY, urlConnection.getResponseCode());
                    return json;
                } else {
                    in = urlConnection.getInputStream();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder builder = new StringBuilder();
                    String aux = "";

                    while ((aux = reader.readLine()) != null) {
                        builder.append(aux);
                    }

                    // For example, a 200 body such as {"msg":"2","caseNumber":...} is returned
                    // with "insurance" added for the local insert.
                    JSONObject json = new JSONObject(builder.toString());
                    // Carries the caller's insurance value through to onPostExecute, which parses it
                    // as an integer.
                    json.put("insurance", datas[1]);
                    return json;
                }
            }catch (Exception ex) {
                // The network check chooses the code: no network gives NO_NETWORK (9991),
                // otherwise REQUEST_FAILED (9992).
                JSONObject errorResponse = new JSONObject();
                if (!Utils.isNetworkAvailable(context)) {
                    AppLogService.AppLogCreation("Exception while checking network avaliability " +
                            "PictureSet-createCase", Log.getStackTraceString(ex), preferences.getString("carId", "0"), context, null, null);
                    try {
                        errorResponse.put(ERROR_CODE_KEY, NO_NETWORK);
                        errorResponse.put("message", "Check your internet connection.");

                    } catch (JSONException e2) {
                        // Returning null sends onPostExecute to its "not defined" log branch.
                        return null;
                    }
                }
                else {
                    try {
                        errorResponse.put(ERROR_CODE_KEY, REQUEST_FAILED);
                        errorResponse.put("message", "Check your internet connection and try again.");
                    } catch (JSONException e2) {
                        return null;
                    }

                    ex.printStackTrace();
                    AppLogService.AppLogCreation("Exception while connecting to the server for " +
                            "case create PictureSet-doInBackground", Log.getStackTraceString(ex),
                            preferences.getString("carId", "0"), context, null, null);
                }

                return errorResponse;

            } finally {
                // Runs after the return value is built, on every path, including the early
                // returns.
                try {
                    if (os != null) os.close();
                    if (in != null) in.close();
                    if (urlConnection != null) urlConnection.disconnect();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    AppLogService.AppLogCreation("Exception while closing connection to the server " +
                            "PictureSet-doInBackground", Log.getStackTraceString(ex),
                            preferences.getString("carId", "0"), context, null, null);
                }
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            try {
                if (result != null) {
                    // optInt yields 0 when the key is absent, so an ordinary server body falls
                    // through to the final else branch.
                    int errorCode = result.optInt(ERROR_CODE_KEY);

                    if (errorCode == HttpURLConnection.HTTP_BAD_REQUEST ||
                            errorCode == HttpURLConnection.HTTP_UNAUTHORIZED ||
                            errorCode == HttpURLConnection.HTTP_FORBIDDEN ||
                            errorCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        Toast.makeText(context, result.getString("message"),
                                Toast.LENGTH_LONG).show();

                        // Login is started without finishing this activity.
                        Intent goBack = new Intent(context, Login.class);
                        context.startActivity(goBack);
                    }
                    else if (errorCode == NO_NETWORK ||
                            errorCode == REQUEST_FAILED) {
                        Toast.makeText(context, result.getString("message"),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        String serverResponse = "";
                        try {
                            // If "msg" is missing, serverResponse stays "". It then matches
                            // neither branch below, json_data stays null, and the user sees the
                            // generic error toast.
                            serverResponse = result.getString("msg").trim();
                        } catch (Exception ex) {
                            AppLogService.AppLogCreation("Exception while getting msg from server " +
                                    "PictureSet-onPostExecute", null,
                                    preferences.getString("carId", "0"), context, null, null);
                        }

                        //Getting params
                        String unitNumber = preferences.getString("unitNumber", "-1");
                        String licensePlate = preferences.getString("licensePlate", "-1");
                        String model = preferences.getString("model", "-1");

                        String carId = preferences.getString("carId", "-1");
                        JSONObject json_data = null;

                        // Mapping: msg "2" with a caseNumber builds a status "3" object holding
                        // newCaseNumber; msg "3" or "4" builds a status "4" object with a message;
                        // any other msg leaves json_data null.
                        if (serverResponse.equals("2")) {
                            String newCaseNumber = result.getString("caseNumber");
                            json_data = new JSONObject();
                            json_data.put("status", "3");
                            json_data.put("newCaseNumber", newCaseNumber);
                            json_data.put("unitNumber", unitNumber);
                            json_data.put("licensePlate", licensePlate);
                            json_data.put("model", model);
                        } else if (serverResponse.equals("3") || serverResponse.equals("4")) {
                            AppLogService.AppLogCreation("Server returned error message 3 or 4 " +
                                    "PictureSet-onPostExecute", null,
                                    preferences.getString("carId", "0"), context, null, null);
                            json_data = new JSONObject();
                            json_data.put("status", "4");
                            json_data.put("message", "Please contact system administrator.");
                        }
                        // Without a new case number the user stays on the set and is told why.
                        if (json_data == null || !json_data.has("newCaseNumber")) {
                            Toast.makeText(context, json_data == null ? context.getString(R.string.something_went_wrong)
                                    : json_data.getString("message"), Toast.LENGTH_LONG).show();
                            return;
                        }

                        // setup for local db insert
                        String newCaseNumber = json_data.getString("newCaseNumber");
                        // The same beforeAfter key, defaulting to "0", is used for the insert and
                        // for the lookup below, so both match the same row.
                        String beforeAfter = preferences.getString("beforeAfter", "0");

                        try {
                            // stuff case in local db
                            accessKey = preferences.getString("accessKey", "-1");

                            String strInsurance = result.getString("insurance").trim();
                            // When createCase received a null Integer, String.valueOf produced
                            // "null". That fails to parse here, so the inner catch logs it and no
                            // local row is inserted.
                            int iInsurance = Integer.valueOf(strInsurance);

                            EntriesDBAdapter dbAdapter = EntriesDBAdapter.getInstance();
                            // The insurance argument passed to createCase arrives here as
                            // "insurance" and fills the same slot it fills in the local insertCase
                            // call.
                            long caseRowId = dbAdapter.insertCase(newCaseNumber, beforeAfter, licensePlate,
                                    model, iInsurance, accessKey);
                            dbAdapter.assignLocalCaseToPhotos(Integer.
                                            parseInt(carId), beforeAfter,
                                    (int) caseRowId, templateId);

                        } catch(Exception ex) {
                            ex.printStackTrace();
                            // A failed insert is only logged; execution continues to the lookup
                            // and SyncActivity with whatever the database holds for this case
                            // number.
                            progressDialog.dismiss();
                            AppLogService.AppLogCreation("Exception while inserting locally case to " +
                                            "the database PictureSet-onPostExecute",
                                    Log.getStackTraceString(ex), preferences.getString("carId", "0"),
                                    context, null, null);
                        }

                        // The lookup uses the server-issued case number, not the stored caseNumber
                        // used by the local path.
                        EntriesDBAdapter lookupAdapter = EntriesDBAdapter.getInstance();
                        CaseDataSet caseDataSet = lookupAdapter.getNotYetUploadedCase(newCaseNumber, beforeAfter);
                        lookupAdapter.close();

                        SyncActivity.start(context, caseDataSet);

                        ((Activity) context).finish();
                    }
                } else {
                    // A null result comes only from a JSONException while the error object was
                    // being built in doInBackground.
                    AppLogService.AppLogCreation("Response isn't defined as it should be " +
                            "PictureSet-onPostExecute", null, preferences.getString("carId", "0"), context, null, null);
                }
            } catch (Exception ex) {
                // A JSONException from a getString call or a ClassCastException from the Activity
                // cast ends here and is logged, leaving the user on the current screen.
                ex.printStackTrace();
                AppLogService.AppLogCreation("Exception while setting up a case for local database " +
                        "insert PictureSet-onPostExecute",
                        Log.getStackTraceString(ex), preferences.getString("carId", "0"), context, null, null);
            }
        }
    }
}
