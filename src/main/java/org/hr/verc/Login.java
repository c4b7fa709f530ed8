/*
 * Runs the sign-in screen: it fills the fields from obscured preferences, checks the input and
 * posts a login request on a background AsyncTask. The task turns the HTTP result into a
 * LoginResponse carrying a success body, a parsed error body, a status message or an exception.
 * onPostExecute checks these in order, stores the user data and decrypted keys in two preference
 * files, and then opens the splash screen. A hidden five-tap gesture, counted against a timer,
 * toggles a developer-mode flag.
 */
package org.hr.verc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.hr.damageid.R;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import org.hr.libs.ObscuredSharedPreferences;
import org.hr.libs.PKCS5EncryptImp;
import org.hr.model.LoginRequest;
import org.hr.model.LoginResponse;
import org.hr.verc.registration.RegistrationActivity;
import org.hr.verc.splashscreen.SplashScreenActivity;
import org.hr.webapi.WebApi;
import org.hr.webapi.WebApiManager;

import retrofit2.Response;

public class Login extends AppCompatActivity {
    private static final String TAG = "DAMAGEID";
    private EditText loginUser;
    private EditText loginPass;
    private Button loginButton;    
    /**
     * Vibration length in milliseconds, used for sign-in feedback and the developer-mode toggle.
     */
    private int vibrateMSeconds = 40;
    private Vibrator vb;

    // Use to detect number of clicks within time limit
    private int clickCount = 0;
    /**
     * Window, in milliseconds, that starts at the first tap; CLICKS_WITHIN_TIME taps must fall
     * inside it.
     */
    private static final long MSECS_TO_CLICK = 3000;
    private static final int CLICKS_WITHIN_TIME = 5;

    /**
     * Non-null only while a tap window is open; the first tap creates it and resetTimer clears it.
     */
    private Timer timer;

    public static void start(Context context) {
        context.startActivity(new Intent(context, Login.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features can't be requested once content
        // is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);

        vb = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

        loginButton = findViewById(R.id.loginButton);
        loginUser = findViewById(R.id.loginUser);

        // The hint is cleared while the field has focus and restored from resources when focus
        // leaves.
        loginUser.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus)
                loginUser.setHint("");
            else
                loginUser.setHint(R.string.username);
        });

        loginPass = findViewById(R.id.loginPass);
        // Enter pressed on the password field acts like tapping the sign-in button, so doLogin
        // runs; returning true consumes the key.
        loginPass.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                /* If the event is a key-down event on the "enter" button */
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    loginButton.requestFocus();
                    loginButton.performClick();
                    return true;
                }
                return false;
            }
        });

        loginPass.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus)
                loginPass.setHint("");
            else
                loginPass.setHint(R.string.password);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Saved credentials come from the "securePref" file through the obscuring wrapper, which
        // is the same file onPostExecute writes.
        SharedPreferences securePrefs = new ObscuredSharedPreferences(
                this, this.getSharedPreferences("securePref", Context.MODE_PRIVATE));
        String username = securePrefs.getString("username", null);
        if (null != username) {
            loginUser.setText(username);
        }
        String password = securePrefs.getString("password", null);
        if (null != password) {
            loginPass.setText(password);
        }
    }

    /**
     * Called from the Timer's background thread as well as the UI thread, hence synchronized along
     * with doEnableDevMode.
     */
    private synchronized void resetTimer() {
        clickCount = 0;
        if (timer != null) timer.cancel();
        timer = null;
    }

    /**
     * Example: five taps within 3000 ms reach CLICKS_WITHIN_TIME and toggle the flag. With four
     * taps, the timer fires, resets the count to 0, and the next tap opens a new window.
     */
    public synchronized void doEnableDevMode(View v) {
        // Timer to reset the click counter after too much time has elapsed.
        if (null == timer) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    resetTimer();
                }
            }, MSECS_TO_CLICK);
        }

        // The pre-increment counts this tap before comparing; resetTimer afterwards cancels the
        // pending timer so the next tap starts fresh.
        if (++clickCount >= CLICKS_WITHIN_TIME) {
            vb.vibrate(vibrateMSeconds);
            SharedPreferences devPrefs = this.getSharedPreferences("devPrefs", Context.MODE_PRIVATE);
            // Toggles the stored flag, which defaults to false, and writes it synchronously with
            // commit().
            if (!devPrefs.getBoolean("developerMode", false)) {
                Toast.makeText(this, "Developer mode enabled.", Toast.LENGTH_SHORT).show();
                SharedPreferences.Editor editor = devPrefs.edit();
                editor.putBoolean("developerMode", true);
                editor.commit();
            } else {
                Toast.makeText(this, "Developer mode disabled.", Toast.LENGTH_SHORT).show();
                SharedPreferences.Editor editor = devPrefs.edit();
                editor.putBoolean("developerMode", false);
                editor.commit();
            }
            resetTimer();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The button is disabled first so a second tap can't start another request; each exit path
     * re-enables it.
     */
    public void doLogin(View v) {
        loginButton.setEnabled(false);
        loginButton.setText(R.string.signing_in);
        
        vb.vibrate(vibrateMSeconds);

        String username = loginUser.getText().toString();
        String password = loginPass.getText().toString();
        // Do some sanity checking on the values entered before
        // sending them off to the server.
        if ((username.equals("") || username.equals(getString(R.string.username))) || (password.equals("") || password.equals("PASSWORD"))) {
            // Empty fields, a username equal to its resource hint, or the literal "PASSWORD" are
            // rejected here without any network call.
            Toast.makeText(this, R.string.enter_correct_username_pwd, Toast.LENGTH_LONG).show();
            loginButton.setEnabled(true);
            loginButton.setText(R.string.sign_in);
            return;
        }

        // The request runs on the AsyncTask worker thread, and the result comes back on the UI
        // thread in onPostExecute.
        new PostJsonLogin().execute(new LoginRequest(username, password));
    }

    public void doNewAccount(View v) {
        RegistrationActivity.start(v.getContext());
    }

    public void doPasswordRecovery(View v) {
        openUrl("https://app.vendor.example/password/forgot");
    }

    /**
     * Any failure to open the link, such as no app able to handle it, is logged rather than
     * thrown.
     */
    private void openUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();

            AppLogService.AppLogCreation("Exception in Login-doPasswordRecovery",Log.getStackTraceString(e),null,getApplicationContext(),null, null);
        }
    }

    public void doPrivacyPolicy(View v) {
        openUrl("http://www.vendor.example/privacy-policy/");
    }

    /**
     * True when an active network is connected or still connecting; false when there is no active
     * network.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * doInBackground fills exactly one field group of a fresh LoginResponse, and onPostExecute
     * inspects them in a fixed order.
     */
    class PostJsonLogin extends AsyncTask<LoginRequest, Void, LoginResponse> {

        @Override
        protected LoginResponse doInBackground(LoginRequest... loginRequests) {

            LoginResponse loginResponse = new LoginResponse();

            WebApiManager webApiManager = WebApiManager.getInstance();
            Moshi moshi = webApiManager.getMoshi();
            WebApi webApi = webApiManager.getWebApi(Login.this);

            LoginRequest loginRequest = loginRequests[0];
            try {
                // execute() is a blocking Retrofit call, which is allowed here because this runs
                // off the main thread.
                Response<LoginResponse.Success> response = webApi.login(loginRequest).execute();

                // An unsuccessful status with a body is parsed as LoginResponse.Error; without a
                // body only the code is kept, for example "Error #500".
                if (!response.isSuccessful()) {
                    ResponseBody responseBody = response.errorBody();
                    if (responseBody != null) {
                        JsonAdapter<LoginResponse.Error> adapter = moshi.adapter(LoginResponse.Error.class);

                        loginResponse.errorResponse = adapter.fromJson(responseBody.string());
                    }
                    else {
                        loginResponse.message = "Error #" + response.code();
                    }

                    return loginResponse;
                }

                // A successful status still leaves successResponse null if the body is empty,
                // which onPostExecute reports as an error.
                loginResponse.successResponse = response.body();
            } catch (IOException e) {
                // Network failures, and failures while reading or parsing the error body, are
                // stored for display instead of crashing the task.
                loginResponse.throwable = e;
            }

            return loginResponse;
        }

        @Override
        protected void onPostExecute(LoginResponse loginResponse) {
            // The button is restored before any branch returns, so every outcome leaves it usable.
            loginButton.setEnabled(true);
            loginButton.setText(R.string.sign_in);

            // A non-empty message means the server answered with an error and no body.
            if (!loginResponse.message.isEmpty()) {
                Toast.makeText(Login.this, loginResponse.message, Toast.LENGTH_SHORT).show();
                return;
            }

            if (loginResponse.throwable != null) {
                String errorMessage = "Error!";
                Throwable throwable = loginResponse.throwable;
                // Connection, timeout and unknown-host failures get the "check your connection"
                // text; other exceptions get a generic "Error!".
                if (throwable instanceof ConnectException ||
                    throwable instanceof SocketTimeoutException ||
                    throwable instanceof UnknownHostException) {

                    errorMessage = getResources().getString(R.string.check_your_internet_connection);
                }

                Toast.makeText(Login.this, errorMessage, Toast.LENGTH_SHORT).show();
                return;
            }

            if (loginResponse.errorResponse != null) {
                Toast.makeText(Login.this, loginResponse.errorResponse.message, Toast.LENGTH_SHORT).show();
                return;
            }

            LoginResponse.Success successResponse = loginResponse.successResponse;
            // Reached when no error was recorded but the body was empty.
            if (successResponse == null) {
                Toast.makeText(Login.this, "Error!", Toast.LENGTH_SHORT).show();
                return;
            }

            // The "myPref" file is cleared before writing, so no values from a previous account
            // remain.
            SharedPreferences pref = getSharedPreferences("myPref", Context.MODE_PRIVATE);

            SharedPreferences.Editor myPrefsEdit = pref.edit();
            //used to remove any prevoiusly stored data
            myPrefsEdit.clear();
            //store below mentioned data in SharedPreferences
            myPrefsEdit.putString("username", successResponse.username);
            myPrefsEdit.putString("fullName", successResponse.fullName);
            myPrefsEdit.putString("accessKey", successResponse.accessKey);
            //store photo version
            myPrefsEdit.putString("photoVersion", "" + successResponse.photoVersion);
            // apply() writes asynchronously; the values are readable from memory straight away.
            myPrefsEdit.apply();

            // Saves the default template chosen by the photoVersion the server returned.
            RepositoryLab.get(Login.this).getTemplateRepository().saveDefaultTemplate(successResponse.photoVersion);

            // AWS
            SharedPreferences securePrefs = new ObscuredSharedPreferences(
                    Login.this, Login.this.getSharedPreferences("securePref", Context.MODE_PRIVATE));
            // The username is taken from the text field, not from the server response.
            String theUsername = loginUser.getText().toString();
            String _awsAccessKeyId = "";
            String _awsSecretAccessKey = "";
            SharedPreferences.Editor securePrefsEditor = securePrefs.edit();
            // Both encrypted key fields are decrypted with this crypter; a RuntimeException from
            // either aborts the whole sign-in.
            PKCS5EncryptImp crypter = new PKCS5EncryptImp("CHANGEME".getBytes());
            try {
                _awsAccessKeyId = crypter.decrypt(successResponse.encryptedAccessKeyId);
                _awsSecretAccessKey = crypter.decrypt(successResponse.encryptedSecretAccessKey);
            } catch (RuntimeException e) {
                Log.e("Login", "crypter", e);
                Toast.makeText(Login.this, "Error!", Toast.LENGTH_SHORT).show();
                // On decryption failure the just-written "myPref" data is cleared, so the user
                // stays signed out.
                pref.edit().clear().apply();
                return;
            }
            // Any saved password is removed while the username, a privacy flag and the decrypted
            // keys are kept; onResume later refills only the username.
            securePrefsEditor
                    .putString("username",theUsername)
                    .remove("password")
                    .putString("privacy", "true")
                    .putString("awsAccessKeyId", _awsAccessKeyId)
                    .putString("awsSecretAccessKey", _awsSecretAccessKey).apply();

            // finish() removes this screen so Back does not return to sign-in.
            SplashScreenActivity.start(Login.this, true);
            finish();
        }
    }
}
