/*
 * Fetches company settings over WebApi, saves a successful result through
 * CompanySettingsPreferences, and afterwards answers flag reads from those stored preferences.
 * Reads such as isUsesDrivers therefore reflect the last successful fetch, not a live request.
 */
package org.hr.verc.companysettings;

import android.util.Log;

import androidx.annotation.Nullable;

import com.squareup.moshi.JsonDataException;

import java.io.IOException;

import org.hr.webapi.WebApi;

import retrofit2.Response;

/**
 * Repository layer for the company settings.
 * Fetches data from the CompanySettings api endpoint, stores it in the preferences and provides data.
 */
public class CompanySettingsRepository {
    private static CompanySettingsRepository instance;

    private final WebApi webApi;
    private final CompanySettingsPreferences companySettingsPreferences;


    public static CompanySettingsRepository getInstance(WebApi webApi, CompanySettingsPreferences companySettingsPreferences) {
        if (instance == null) {
            instance = new CompanySettingsRepository(webApi, companySettingsPreferences);
        }

        return instance;
    }

    public CompanySettingsRepository(WebApi webApi, CompanySettingsPreferences companySettingsPreferences) {
        this.webApi = webApi;
        this.companySettingsPreferences = companySettingsPreferences;
    }

    @Nullable
    public CompanySettingsModel getCompanySettings() {
        // Stays null when the request throws an IOException, the JSON does not match, or the body
        // is null. In those cases nothing is saved and earlier stored settings remain. Other
        // exception types are not caught and reach the caller.
        CompanySettingsModel companySettingsModel = null;
        try {
            // execute() runs the request on the calling thread and blocks until it finishes.
            Response<CompanySettingsModel> response = webApi.getCompanySettings().execute();
            companySettingsModel = response.body();

            if (companySettingsModel != null) {
                companySettingsPreferences.saveCompanySettings(companySettingsModel);
            }
        }catch (IOException e) {
            Log.e("CompanySettings", "getCompanySettings", e);
        } catch (JsonDataException e) {
            Log.e("CompanySettings", "getCompanySettings", e);
        }
        return companySettingsModel;
    }

    public boolean isUsesDrivers() {
        return companySettingsPreferences.isUsesDrivers();
    }
}
