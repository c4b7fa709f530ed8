/*
 * Collects five account fields, refuses to send while any is empty, and posts them as one map
 * through WebApi.register on a background AsyncTask. The register button stays disabled from the
 * request until onPostExecute, so a second tap cannot start a parallel request. PostRegistration
 * reduces the outcome to one nullable message. Null leads to a success toast and finish(). Any
 * other string is shown as a toast and the form stays open for correction.
 */
package org.hr.verc.registration;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.hr.damageid.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;
import org.hr.model.LoginResponse;
import org.hr.webapi.WebApiManager;
import retrofit2.Response;

/**
 * Sign-up form for a new account. On success it closes, which leads back to Login.
 */
public class RegistrationActivity extends AppCompatActivity {
    private EditText username;
    private EditText password;
    private EditText fullName;
    private EditText email;
    private EditText companyName;
    private Button registerButton;

    public static void start(Context context) {
        context.startActivity(new Intent(context, RegistrationActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        username = findViewById(R.id.registration_username);
        password = findViewById(R.id.registration_password);
        fullName = findViewById(R.id.registration_full_name);
        email = findViewById(R.id.registration_email);
        companyName = findViewById(R.id.registration_company_name);
        registerButton = findViewById(R.id.registration_register);
        // The only way a registration starts; the enabled state of this button gates repeated
        // requests.
        registerButton.setOnClickListener(v -> doRegister());
    }

    private void doRegister() {
        Map<String, String> registration = new HashMap<>();
        registration.put("username", username.getText().toString());
        registration.put("password", password.getText().toString());
        registration.put("fullName", fullName.getText().toString());
        registration.put("email", email.getText().toString());
        registration.put("companyName", companyName.getText().toString());

        // containsValue("") catches any field left blank; no trimming is done, so a field holding
        // only spaces counts as filled.
        if (registration.containsValue("")) {
            Toast.makeText(this, R.string.registration_fill_in_all_fields, Toast.LENGTH_LONG).show();
            return;
        }

        // Disabled before execute, and only onPostExecute enables it again, on success and on
        // failure alike.
        registerButton.setEnabled(false);
        new PostRegistration(registration).execute();
    }

    /**
     * Returns null when the account was created, otherwise the message to show.
     */
    class PostRegistration extends AsyncTask<Void, Void, String> {
        private final Map<String, String> registration;

        PostRegistration(Map<String, String> registration) {
            this.registration = registration;
        }

        @Override
        protected String doInBackground(Void... voids) {
            WebApiManager webApiManager = WebApiManager.getInstance();
            try {
                // execute() blocks until the answer arrives, which doInBackground allows since it
                // runs off the main thread; getWebApi adds the access key header to this call.
                Response<ResponseBody> response = webApiManager.getWebApi(RegistrationActivity.this).register(registration).execute();
                if (response.isSuccessful()) {
                    return null;
                }
                // On a non-2xx answer the error body is parsed as LoginResponse.Error so the
                // server's own message can be shown; an error body without a message falls through
                // to the generic text below.
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    LoginResponse.Error error = webApiManager.getMoshi().adapter(LoginResponse.Error.class).fromJson(errorBody.string());
                    if (error != null && error.message != null) {
                        return error.message;
                    }
                }
            } catch (IOException | RuntimeException e) {
                // Network failure, or an error body that is not the server's JSON.
                Log.e("RegistrationActivity", "register", e);
            }
            // Reached for network failures, unparseable error bodies, an absent error body and
            // errors without a message.
            return getString(R.string.registration_failed);
        }

        @Override
        protected void onPostExecute(String message) {
            // onPostExecute runs on the main thread, so the button and toasts can be touched here.
            registerButton.setEnabled(true);
            if (message != null) {
                Toast.makeText(RegistrationActivity.this, message, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(RegistrationActivity.this, R.string.registration_success, Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
