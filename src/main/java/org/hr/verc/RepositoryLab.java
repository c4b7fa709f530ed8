/*
 * Lazily creates a single process-wide instance that holds the application context and a WebApi
 * taken once in its constructor. Each getter hands these, together with the matching preference
 * store where there is one, to the repository's getInstance factory on every call.
 */
package org.hr.verc;

import android.content.Context;

import org.hr.verc.car.CarRepository;
import org.hr.verc.companysettings.CompanySettingsPreferences;
import org.hr.verc.companysettings.CompanySettingsRepository;
import org.hr.verc.driver.DriverPreferences;
import org.hr.verc.driver.DriverRepository;
import org.hr.verc.photohistory.PhotoHistoryRepository;
import org.hr.verc.template.TemplatePreferences;
import org.hr.verc.template.TemplateRepository;
import org.hr.webapi.WebApi;
import org.hr.webapi.WebApiManager;

/**
 * Hands out the repositories, all built on the process-wide WebApi and the application context.
 */
public class RepositoryLab {
    private static RepositoryLab instance;

    private final Context appContext;
    private final WebApi webApi;

    public static RepositoryLab get(Context context) {
        if (instance == null) {
            // The application context is kept instead of the caller's, so no activity is held by
            // the singleton.
            instance = new RepositoryLab(context.getApplicationContext());
        }
        return instance;
    }

    private RepositoryLab(Context appContext) {
        this.appContext = appContext;
        // Fetched once; every repository handed out gets this same WebApi.
        webApi = WebApiManager.getInstance().getWebApi(appContext);
    }

    public TemplateRepository getTemplateRepository() {
        // Template data combines the web API with the template preferences.
        return TemplateRepository.getInstance(webApi, TemplatePreferences.getInstance(appContext));
    }

    public CarRepository getCarRepository() {
        return CarRepository.getInstance(webApi);
    }

    public CompanySettingsRepository getCompanySettingsRepository() {
        return CompanySettingsRepository.getInstance(webApi, CompanySettingsPreferences.getInstance(appContext));
    }

    public DriverRepository getDriverRepository() {
        return DriverRepository.getInstance(webApi, DriverPreferences.getInstance(appContext));
    }

    public PhotoHistoryRepository getPhotoHistoryRepository() {
        return PhotoHistoryRepository.getInstance(webApi);
    }
}
