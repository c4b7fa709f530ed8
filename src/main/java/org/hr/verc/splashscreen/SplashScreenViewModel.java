/*
 * Decides on a worker thread whether the user must log in and publishes the answer through
 * loginRequiredLiveData. Login is required unless an "accessKey" string is stored and the company
 * settings repository returns settings; in that case their appAlwaysLogin flag decides. The nested
 * Factory carries the repository and preferences into the constructor so ViewModelProvider can
 * create the instance.
 */
package org.hr.verc.splashscreen;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.hr.verc.companysettings.CompanySettingsModel;
import org.hr.verc.companysettings.CompanySettingsRepository;

public class SplashScreenViewModel extends ViewModel {
    private final CompanySettingsRepository companySettingsRepository;
    private final SharedPreferences myPref;

    public SplashScreenViewModel(CompanySettingsRepository companySettingsRepository, SharedPreferences myPref) {
        this.companySettingsRepository = companySettingsRepository;
        this.myPref = myPref;
    }

    /**
     * True if Login Required
     */
    private final MutableLiveData<Boolean> _loginRequiredLiveData = new MutableLiveData<>();
    /**
     * Read-only view of the result for observers; it stays null until isLoginRequired posts a
     * value.
     */
    public final LiveData<Boolean> loginRequiredLiveData = _loginRequiredLiveData;

    /**
     * Each call creates its own single-thread executor. The repository call runs there, so it may
     * block without freezing the screen.
     */
    public void isLoginRequired() {
        ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean appAlwaysLogin;
                String token = myPref.getString("accessKey", null);

                // Without a stored token the repository is not consulted at all and login is
                // required.
                if (token != null) {
                    // preference already set
                    CompanySettingsModel companySettings = companySettingsRepository.getCompanySettings();
                    if (companySettings != null) {
                        appAlwaysLogin = companySettings.appAlwaysLogin;
                    } else {
                        // If the settings cannot be obtained, login is required. So a token plus
                        // null settings gives true, and a token plus settings with appAlwaysLogin
                        // false gives false.
                        appAlwaysLogin = true;
                    }
                } else {
                    appAlwaysLogin = true;
                }
                // postValue is used because this runs on the worker thread; observers receive the
                // value on the main thread.
                _loginRequiredLiveData.postValue(appAlwaysLogin);
            }
        });
        // The thread ends once the check has run.
        executor.shutdown();
    }

    /**
     * Builds the view model with the given repository and preferences; no other view model class
     * is accepted.
     */
    public static class Factory implements ViewModelProvider.Factory {
        private final CompanySettingsRepository companySettingsRepository;
        private final SharedPreferences myPref;

        public Factory(CompanySettingsRepository companySettingsRepository, SharedPreferences myPref) {
            this.companySettingsRepository = companySettingsRepository;
            this.myPref = myPref;
        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // Any other requested class falls through to the exception below, and the cast is
            // unchecked.
            if (modelClass.isAssignableFrom(SplashScreenViewModel.class)) {
                return (T) new SplashScreenViewModel(companySettingsRepository, myPref);
            }
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}
