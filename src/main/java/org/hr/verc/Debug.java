/*
 * Builds a diagnostics screen: on every resume, doRefresh clears the shared details buffer and
 * pullDetails appends sectioned text about config, device and network, stored preferences and
 * cases read through EntriesDBAdapter, then shows it in one scrollable text view. The public
 * methods that take a View (refresh, cloud test, API test, close) are not registered in onCreate.
 * S3Test writes a 20480-byte file, uploads it to the damagecase bucket with credentials from
 * obscured preferences and then deletes the local copy. TestPostJsonToService posts to the case
 * API with the stored access key. Both tasks report their outcome in a Status dialog on the main
 * thread.
 */
package org.hr.verc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.hr.damageid.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.hr.libs.ObscuredSharedPreferences;
import org.hr.model.CaseDataSet;
import org.hr.verc.location.LocationLab;
import org.hr.verc.unsyncedcases.UnsyncedCasesActivity;

public class Debug extends AppCompatActivity {
    /**
     * Shared by two paths: pullDetails points it at "devPrefs", while TestPostJsonToService
     * reassigns it to "myPref" from a background thread, so it holds whichever was set last.
     */
    private SharedPreferences preferences;
    private SharedPreferences settingsPreferences;
    /**
     * Set only inside TestPostJsonToService.doInBackground, just before it is sent in the
     * Authorization header.
     */
    private String accessKey = null;
    private Vibrator vb;
    private int vibrateMSeconds = 50;
    private LinearLayout mainLayout;
    private Button startButton;

    private Button testButton;

    private EntriesDBAdapter dbHelper = null;

    /**
     * Report buffer that section, addLine and newLine append to; doRefresh resets it, and it
     * reaches the screen only at the end of pullDetails.
     */
    private String details = "";

    /**
     * Static handle to the application context, assigned in onCreate; pullDetails,
     * doTestCloudUpload and S3Test.onPostExecute read it, so they depend on onCreate having run
     * first.
     */
    public static Context context;

    private EditText license_plate_textbox;
    private EditText unit_id_textbox;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        context = getApplicationContext();

		/*
	      Set layout
	    */
        setContentView(R.layout.debug);

        // Kept as a field so the cloud test can show "Please wait..." while running and restore
        // its label when done.
        this.testButton = findViewById(R.id.testCloudUpload);

        TextView tv = findViewById(R.id.debugText);
        // Lets the long report scroll inside the TextView itself.
        tv.setMovementMethod(new ScrollingMovementMethod());

        findViewById(R.id.unsyncedCasesButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UnsyncedCasesActivity.start(Debug.this);
            }
        });

        findViewById(R.id.testLocationButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocationLab loc = LocationLab.getInstance(view.getContext());
                boolean enabled = loc.isLocationEnabled();
                // Both the device-wide location setting and the coarse-location permission must be
                // on; if either is missing, only a short hint toast is shown.
                boolean acl = PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(Debug.this, android.Manifest.permission.ACCESS_COARSE_LOCATION);

                if (enabled && acl) {
                    // The location is refreshed before it is formatted, so the toast shows the
                    // value after the update call.
                    loc.updateLocation();
                    Toast.makeText(view.getContext(), loc.locationToString(), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(Debug.this, "Please enable location on device and in the app settings!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Appends the sections in the fixed order Config, Device, User, Non-Uploaded Cases and sets
     * the text once at the end. It never clears details itself, so callers go through doRefresh to
     * avoid appending a second copy of the report.
     */
    private void pullDetails() {
        // config
        section("Config");
        addLine( "serviceUrl: https://app.claims.example/" );
        addLine( "bucket: damagecase" );

        section("Device");
        // Any exception in the device block is written into the report as a line, and the User and
        // case sections still run.
        try {
            String sysVersion = android.os.Build.VERSION.RELEASE;
            String uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String model = android.os.Build.MODEL;
            // Flag 0 asks for no extra package details; the report prints the PackageInfo object's
            // toString.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            addLine("uuid: " + uuid);
            addLine("platform: " + model);
            addLine("package: " + pInfo);

            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // A null active network counts as not connected; in that case the network type and
            // local IP lines are skipped.
            boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();


            addLine("networkAvailable? " + String.valueOf(isConnected));
            if (networkInfo != null) {
                addLine("network type: " + networkInfo.toString());
                addLine("local ip: " + getLocalIpAddress());
            }
        } catch (Exception e) {
            addLine("exception " + e.toString());
        }


        section("User");

        // Check developer mode
        preferences = getSharedPreferences("devPrefs", MODE_PRIVATE);
        // Prints false when no "developerMode" key is stored.
        addLine("developer mode: " + String.valueOf(preferences.getBoolean("developerMode", false)));

        // User preferences
        SharedPreferences sharedPref = getSharedPreferences("myPref", MODE_PRIVATE);
        Map<String, ?> allEntries = sharedPref.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            // Each entry in "myPref" is printed as "pref - key: value", in the map's iteration
            // order, which is not sorted.
            addLine("pref - " + entry.getKey() + ": " + entry.getValue().toString());
        }

        TextView tv = findViewById(R.id.debugText);
        section("Non-Uploaded Cases");
        // Get non-uploaded cases
        List<CaseDataSet> cases = null;
        EntriesDBAdapter dbHelper = null;
        try {
            // If loading fails, the stack trace is logged through AppLogService and cases stays
            // null, which the report later shows as "cases null". The finally block closes the
            // adapter whether or not the read succeeded.
            dbHelper = EntriesDBAdapter.getInstance();
            cases = dbHelper.getCases(true);
        } catch (Exception e) {
            e.printStackTrace();
            if ((getApplicationContext() != null))
                AppLogService.AppLogCreation("Exception while getting cases", Log.getStackTraceString(e), null, getApplicationContext(), null, null);
        } finally {
            if (dbHelper != null) dbHelper.close();
        }


        // Separates a failed read (null list) from a successful read that returned no cases.
        if (cases == null) {
            addLine("None found (cases null).");
        } else {
            if (cases.size() == 0) {
                addLine("None found (case size = 0).");
            } else {

                // Walks the list from last to first, so with three cases the report shows indexes
                // 2, 1, 0.
                for (int i = cases.size() - 1; i >= 0; i--) {

                    addLine("CASE " + cases.get(i)._id);
                    addLine("--------------------------------");
                    addLine("caseNumber: " + cases.get(i).caseNumber);
                    addLine("beforeAfter: " + cases.get(i).beforeAfter);
                    addLine("licensePlate: " + cases.get(i).licensePlate);
                    addLine("carModel" + cases.get(i).carModel);
                    addLine("insurance: " + cases.get(i).insurance);
                    addLine("accessKey: " + cases.get(i).accessKey);
                    addLine("uploadCount: " + cases.get(i).uploadCount);
                    addLine("uploadTimestamp: " + cases.get(i).uploadTimestamp);

                    CaseDataSet existingCase = cases.get(i);

                    // Each photo's fields are indented under its case.
                    addLine("    Photos:");
                    for (int op = 0; op < existingCase.photos.size(); op++) {
                        addLine("     _id: " + existingCase.photos.get(op)._id);
                        addLine("     localCaseId: " + existingCase.photos.get(op).localCaseId);
                        addLine("     beforeAfter: " + existingCase.photos.get(op).beforeAfter);
                        addLine("     photoId: " + existingCase.photos.get(op).photoId);
                        addLine("     formatDate: " + existingCase.photos.get(op).formatDate);
                        addLine("     isDated: " + existingCase.photos.get(op).isDated);
                        addLine("     seeSomething: " + existingCase.photos.get(op).seeSomething);
                        addLine("     format: " + existingCase.photos.get(op).format);
                        addLine("     jsonDamages: " + existingCase.photos.get(op).jsonDamages);
                    }
                    // A blank line separates one case from the next.
                    addLine("");
                }

            }
        }

        // The text view is filled once, after all sections are built, so an incomplete report is
        // never shown.
        tv.setText(details);


    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilt from scratch, so coming back to this screen does not repeat the report.
        doRefresh(null);

    }

    /**
     * Each call adds the text followed by one newline.
     */
    private void addLine(String line) {
        details += line;
        newLine();
    }

    /**
     * A section after existing text is preceded by two extra newlines. For example, "a\n" followed
     * by section("User") gives "a\n\n\n==== User =====\n". The first section in an empty buffer
     * gets no leading break.
     */
    private void section(String sectionName) {
        if (!details.equals(""))
            details += "\n\n";
        details += "==== " + sectionName + " =====";
        newLine();
    }

    private void newLine() {
        details += "\n";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Clearing first makes each refresh rebuild the report instead of appending a duplicate.
     */
    public void doRefresh(View view) {
        details = "";
        pullDetails();
    }

    /**
     * The device ID serves as both the local file name and the S3 object name, so each device
     * writes to its own key.
     */
    public void doTestCloudUpload(View view) {
        String deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);


        testButton.setText("Please wait...");
        S3Test test = new S3Test();
        // execute runs doInBackground off the main thread; the result comes back in onPostExecute.
        test.execute(new String[]{deviceID});
    }

    public void doTestApi(View view) {
        showGetUnitNumberDialogue();
    }

    /**
     * Ask the user for a unit number and send a test request to the API.
     */
    private void showGetUnitNumberDialogue() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("API Test");
        alert.setMessage("Please enter a unit number.");

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton("Send Test", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The typed text is appended to the query string of the request URL.
                String unitNumber = input.getText().toString();
                // Send the test request
                TestPostJsonToService t = new TestPostJsonToService();
                // A new task is created on each click because an AsyncTask instance can be
                // executed only once.
                t.execute("https://app.claims.example/api/case/show?unitNumber=" + unitNumber);
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }

    public void doClose(View view) {
        // Starts Maine with a plain intent; this activity does not call finish.
        Intent i = new Intent(this, Maine.class);
        startActivity(i);
    }


    /**
     * Round-trip storage test: builds and writes a local file, uploads it, then reports and cleans
     * up on the main thread.
     */
    private class S3Test extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... deviceID) {
            // First create a test file
            String bigString = "";
            // 20480 'A' characters become 20480 bytes in Android's default UTF-8 encoding, and
            // that byte count is what the status line reports.
            for (int i = 0; i < 20480; i++) {
                bigString += "A";
            }

            String status = "";

            // The file sits under the app's internal files directory; its parent directory is
            // created with mkdirs before the stream opens it.
            File f = new File(getFilesDir(), "damageid/" + "1.5/" + deviceID[0]);
            File dir = new File(getFilesDir(), "damageid/" + "1.5/");

            // Commit test file to storage
            try {
                dir.mkdirs();
                FileOutputStream fos = new FileOutputStream(f);
                byte[] ba = bigString.getBytes();
                fos.write(ba);
                fos.close();
                status += "Successfully wrote test file damageid/" + "1.5/" + deviceID[0] + "(" + ba.length + " bytes) to local store.\n";
            } catch (IOException e) {
                // A failed write is recorded, but the upload is still attempted and its own result
                // is appended.
                status += "Unable to write temporary file to storage. " + e.toString() + "\n";
            }

            // Now try to upload it to S3
            ObscuredSharedPreferences secure = new ObscuredSharedPreferences(getApplicationContext(), getSharedPreferences("securePref", MODE_PRIVATE));
            // Both keys default to null when they are not stored.
            String awsAccessKey = secure.getString("awsAccessKeyId", null);
            String awsSecret = secure.getString("awsSecretAccessKey", null);

            BasicAWSCredentials myCredentials = new BasicAWSCredentials(awsAccessKey, awsSecret);
            AmazonS3Client s3Client = new AmazonS3Client(myCredentials);

            //Try to create it there.
            try {
                long uploadStart = System.currentTimeMillis();
                // Uploads to the key "debug/<deviceID>" in the damagecase bucket; the timing
                // covers only the putObject call.
                PutObjectRequest por = new PutObjectRequest("damagecase", "debug/" + deviceID[0], f);
                s3Client.putObject(por);
                status += "SUCCESS uploading file in " + String.valueOf((System.currentTimeMillis() - uploadStart)) + " ms \n";
            } catch (Exception e) {
                status += "ERROR uploading file: " + e.toString() + "\n";
            }
            // The returned status combines both steps, e.g. "Successfully wrote test file … (20480
            // bytes) to local store.\nSUCCESS uploading file in 850 ms \n".
            return status;
        }

        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... x) {
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, so building and showing the dialog here is allowed.
            AlertDialog alertDialog = new AlertDialog.Builder(Debug.this).create();
            alertDialog.setTitle("Status");
            alertDialog.setMessage(result);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();

            //Try to delete local file
            try {
                // The device ID is read again to rebuild the same path that doInBackground wrote;
                // the result of delete is not checked.
                String deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                File f = new File(getFilesDir(), "damageid/" + "1.5/" + deviceID);
                f.delete();
            } catch (Exception e) {
                Log.v("DAMAGEIDAPP", "Unable to delete temporary file");
            }

            // Restores the label that doTestCloudUpload replaced.
            testButton.setText("Cloud Connect Test");
        }
    }


    /**
     * Sends one POST to the given URL and shows either the response body or the exception text in
     * a dialog.
     */
    class TestPostJsonToService extends AsyncTask<String, Void, String> {
        private Exception exception;

        protected String doInBackground(String... url) {
            InputStream is = null;
            String postReceiverUrl = url[0];
            HttpURLConnection conn = null;

            try {

                // No request body is written; the request carries data only in the URL query and
                // the headers.
                URL obj = new URL(postReceiverUrl);
                conn = (HttpURLConnection) obj.openConnection();

                //add request header
                conn.setReadTimeout(30000);
                conn.setConnectTimeout(30000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");

                preferences = getSharedPreferences("myPref", MODE_PRIVATE);
                // When no key is stored, the header becomes "DID -1".
                accessKey = preferences.getString("accessKey", "-1");

                conn.setRequestProperty("Authorization", "DID " + accessKey);
                conn.setRequestProperty("Connection", "Close");

                // Fetch server response
                conn.connect();
                String response = "";
                // Only 400, 401, 403 and 404 are read from the error stream. Other codes use
                // getInputStream, which throws for other error statuses, so those end in the catch
                // block and its exception text is shown.
                if (conn.getResponseCode() == 400 || conn.getResponseCode() == 401 || conn.getResponseCode() == 403 || conn.getResponseCode() == 404) {
                    is = conn.getErrorStream();
                    BufferedReader responseReader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = responseReader.readLine()) != null) sb.append(line);
                    response = sb.toString();
                } else {

                // Success; read the response
                    is = conn.getInputStream();
                    BufferedReader responseReader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = responseReader.readLine()) != null) sb.append(line);
                    response = sb.toString();
                }
                return response;

            } catch (Exception e) {
                // Returning the exception text means the dialog always has a message, whether the
                // request succeeded or failed.
                return e.toString();
            } finally {
                // Kill the connection
                try {
                    // The stream is closed before the connection is dropped, and any IOException
                    // from closing is swallowed so it does not replace the result.
                    if (is != null) is.close();
                    if (conn != null) conn.disconnect();
                } catch (IOException ex) {
                }
            }
        }


        /**
         * Shows the response or error text in a dismissible Status dialog.
         */
        protected void onPostExecute(String response) {
            AlertDialog alertDialog = new AlertDialog.Builder(Debug.this).create();
            alertDialog.setTitle("Status");
            alertDialog.setMessage(response);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();

        }
    }

    /**
     * Returns the first non-loopback address found across all interfaces, without preferring IPv4
     * over IPv6. It returns null when there is none or when listing the interfaces throws
     * SocketException.
     */
    private String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ip = inetAddress.getHostAddress();
                        boolean isIPv4 = ip.indexOf(':') < 0;
                        if (isIPv4) {
                            return ip;
                        } else {
                            int delim = ip.indexOf('%'); // drop ip6 zone suffix
                            // For IPv6 the zone suffix is cut and the rest upper-cased, e.g.
                            // "fe80::1%wlan0" becomes "FE80::1".
                            return ip.substring(0, delim < 0 ? ip.length() : delim).toUpperCase();
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("DAMAGEIDAPP", ex.toString());
        }
        return null;
    }
}
