/*
 * Shows the splash layout, asks a view model whether login is required, and then opens either the
 * login screen or the main screen before finishing itself. The view model gets a company settings
 * repository and the "myPref" shared preferences through its factory. It runs the check off the
 * main thread and delivers the result through LiveData. The caller's logged-in flag, passed as an
 * intent extra by start, takes priority: when it is true the main screen opens whatever the check
 * returns.
 */
package org.hr.verc.splashscreen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.hr.damageid.R;

import org.hr.verc.Login;
import org.hr.verc.Maine;
import org.hr.verc.PreferenceLab;
import org.hr.verc.companysettings.CompanySettingsPreferences;
import org.hr.verc.companysettings.CompanySettingsRepository;
import org.hr.webapi.WebApi;
import org.hr.webapi.WebApiManager;

public class SplashScreenActivity extends AppCompatActivity {
    /**
     * Intent extra key that carries the caller's logged-in flag from start into onCreate.
     */
    private static final String IS_LOGGED_IN_EXTRA = "is_logged_in_extra";

    boolean isLoggedIn = false;

    /**
     * Callers should launch the splash through this method so the flag is always set.
     */
    public static void start(Context context, boolean isLoggedIn) {
        Intent intent = new Intent(context, SplashScreenActivity.class);
        intent.putExtra(SplashScreenActivity.IS_LOGGED_IN_EXTRA, isLoggedIn);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // A missing extra reads as false, so a launch without start is treated as not logged in.
        isLoggedIn = getIntent().getBooleanExtra(IS_LOGGED_IN_EXTRA, false);

        WebApi webApi = WebApiManager.getInstance().getWebApi(this);

        CompanySettingsPreferences companySettingsPreferences = PreferenceLab.get(this).getCompanySettingsPreferences();
        CompanySettingsRepository companySettingsRepository = new CompanySettingsRepository(webApi, companySettingsPreferences);
        SharedPreferences myPref = getSharedPreferences("myPref", MODE_PRIVATE);

        // The factory is needed because the view model takes constructor arguments that the
        // default provider cannot supply.
        SplashScreenViewModel splashScreenViewModel = new ViewModelProvider(this, new SplashScreenViewModel.Factory(companySettingsRepository, myPref)).get(SplashScreenViewModel.class);

        splashScreenViewModel.loginRequiredLiveData.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(final Boolean loginRequired) {
                // The LiveData holds no value until the background check posts one, so a null is
                // ignored rather than routed.
                if (loginRequired == null) return;
                // The logged-in flag decides before loginRequired is read, so a logged-in user
                // always reaches the main screen even when login is required.
                if (isLoggedIn) {
                    Maine.start(SplashScreenActivity.this);
                    finish();
                } else {
                    if (loginRequired) {
                        Login.start(SplashScreenActivity.this);
                    } else {
                        Maine.start(SplashScreenActivity.this);
                    }
                    finish();
                }
            }
        });

        // fetch login required
        splashScreenViewModel.isLoginRequired();
    }
}
