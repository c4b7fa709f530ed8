/*
 * Posts the Base64 signature as a one-entry map {"signature": ...} to the returnSignature endpoint
 * of the given case on a background thread. A non-2xx status is logged with its code, an exception
 * with its stack trace, and the task returns nothing either way.
 */
package org.hr.verc.signature;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;
import org.hr.webapi.WebApiManager;
import retrofit2.Response;

/**
 * Uploads the customer's return signature for an existing case. Failures are only logged, so
 * whatever runs after the task (PictureSet creates the case) always goes on.
 */
public class ReturnSignatureUploadTask extends AsyncTask<Void, Void, Void> {
    private final Context context;
    private final String caseNumber;
    private final String signature;

    public ReturnSignatureUploadTask(Context context, String caseNumber, String signature) {
        // Only the application context is kept, so the task does not hold the starting activity
        // for the length of the request.
        this.context = context.getApplicationContext();
        this.caseNumber = caseNumber;
        this.signature = signature;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Map<String, String> body = new HashMap<>();
        body.put("signature", signature);
        try {
            Response<ResponseBody> response = WebApiManager.getInstance().getWebApi(context)
                    .uploadReturnSignature(caseNumber, body).execute();
            // A failed status is only logged; there is no retry.
            if (!response.isSuccessful()) {
                Log.e("ReturnSignatureUpload", "case " + caseNumber + ": error #" + response.code());
            }
        } catch (IOException | RuntimeException e) {
            Log.e("ReturnSignatureUpload", "case " + caseNumber, e);
        }
        return null;
    }
}
