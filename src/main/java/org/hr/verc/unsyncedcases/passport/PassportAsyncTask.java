package org.hr.verc.unsyncedcases.passport;

import android.os.AsyncTask;

import org.hr.webapi.WebApi;

import retrofit2.Response;

/**
 * Asks the web API for the portal link of a case ("CASE" to review it, "SHARE_CASE" to share it).
 * The result is null when the call fails, the status is not 2xx or the body is empty.
 */
public class PassportAsyncTask extends AsyncTask<Void, Void, PassportResponse> {
    private final WebApi webApi;
    private final int caseNumber;
    private final String type;

    public PassportAsyncTask(WebApi webApi, int caseNumber, String type) {
        this.webApi = webApi;
        this.caseNumber = caseNumber;
        this.type = type;
    }

    @Override
    protected PassportResponse doInBackground(Void... voids) {
        try {
            Response<PassportResponse> response = webApi.getPassport(caseNumber, type).execute();
            if (response.isSuccessful()) {
                return response.body();
            }
        } catch (Exception e) {
        }
        return null;
    }
}
