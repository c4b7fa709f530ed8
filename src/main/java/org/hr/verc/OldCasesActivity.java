/*
 * Lists the user's earlier case records, lets them narrow the list by an exact unit number, and
 * opens a chosen case by fetching it from the web API. CaseRecordsAsyncTask loads every record
 * once in onCreate into allCaseRecords and then either shows them all or replays the last saved
 * search through the SearchView. A row click runs OldCaseAsyncTask, which turns the lookup result
 * into an OldCaseResponse. Its onPostExecute then writes case details into the shared "myPref"
 * preferences for SideBySide, shows a toast, or signs the user out. The saved search lives in this
 * activity's own preferences, not in "myPref".
 */
package org.hr.verc;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hr.damageid.R;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.hr.model.Case;
import org.hr.model.CaseRecord;
import org.hr.model.CaseRecords;
import org.hr.model.OldCaseResponse;
import org.hr.webapi.WebApiManager;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class OldCasesActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, OldCasesAdapter.Listener {
    /**
     * Key in the activity-private preferences from getPreferences, not in "myPref"; it holds the
     * last submitted query so it can be replayed when the next load finishes.
     */
    private static final String PREFERENCE_SEARCH_QUERY = "search_query_preference";

    RecyclerView oldCasesRecyclerView;
    ProgressBar oldCasesProgressBar;
    OldCasesAdapter oldCasesAdapter;
    SearchView searchView;
    ProgressDialog progressDialog;
    /**
     * Stays null until the first load succeeds, which is why search and refresh check it before
     * use.
     */
    private List<CaseRecord> allCaseRecords;
    /**
     * One reused buffer that each submit clears and refills; the adapter copies it in setData, so
     * clearing it later does not empty the list on screen.
     */
    private List<CaseRecord> searchedCaseRecords;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_old_cases);
        oldCasesRecyclerView = findViewById(R.id.oldCasesRecyclerView);
        oldCasesProgressBar = findViewById(R.id.oldCasesProgressBar);

        oldCasesAdapter = new OldCasesAdapter(this);
        oldCasesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Displays a line between rows in the RecyclerView.
        oldCasesRecyclerView.addItemDecoration(new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL));
        oldCasesRecyclerView.setAdapter(oldCasesAdapter);

        // The load starts before the dialog below is built; only OldCaseAsyncTask uses the dialog,
        // and that task can only start from a row click after data has arrived.
        new CaseRecordsAsyncTask().execute();
        searchedCaseRecords = new ArrayList<>();

        progressDialog = new ProgressDialog(this);
        // Back and outside touches cannot dismiss it, so it stays up until
        // OldCaseAsyncTask.onPostExecute dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");
    }

    @Override
    protected void onDestroy() {
        // A case still loading (e.g. on rotation) must not leave its dialog on a window that is gone.
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Convenience launcher, so callers need no Intent of their own.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, OldCasesActivity.class);
        context.startActivity(starter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates menu and adds items to action bar if present.
        getMenuInflater().inflate(R.menu.old_cases, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.old_cases_menu_item_search);
        // The search view is only known once the menu is inflated; refresh and the replayed query
        // in CaseRecordsAsyncTask both reach it through this field.
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setQueryHint(getString(R.string.old_cases_search_hint));
        searchView.setOnQueryTextListener(this);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.old_cases_menu_item_refresh) {
            // Refresh does not call the server again: it empties the query without submitting,
            // shows the cached full list, and wipes the saved query so the next launch also starts
            // unfiltered.
            searchView.setQuery("", false);
            if (allCaseRecords != null)
                oldCasesAdapter.setData(allCaseRecords);
            getPreferences(MODE_PRIVATE).edit()
                    .clear()
                    .apply();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Matching is whole-string and case-sensitive on unitNumber, so "A12" finds "A12" but not
        // "a12" or "A123"; a query that matches nothing shows an empty list.
        searchedCaseRecords.clear();
        if (allCaseRecords != null) {
            for (CaseRecord caseRecord : allCaseRecords) {
                if (caseRecord.unitNumber.equals(query))
                    searchedCaseRecords.add(caseRecord);
            }
        }

        oldCasesAdapter.setData(searchedCaseRecords);
        // Saved on every submit, including one replayed from onPostExecute, so the filter survives
        // leaving and reopening the screen.
        getPreferences(MODE_PRIVATE).edit()
                .putString(PREFERENCE_SEARCH_QUERY, query)
                .apply();

        // Returning false leaves the default submit handling to the SearchView.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public void onOldCaseClicked(@NonNull CaseRecord caseRecord) {
        // Each click starts its own lookup; the non-cancelable dialog shown in onPreExecute covers
        // the screen while it runs.
        new OldCaseAsyncTask().execute(caseRecord);
    }

    class CaseRecordsAsyncTask extends AsyncTask<Void, Void, List<CaseRecord>> {
        @Override
        protected void onPreExecute() {
            oldCasesProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<CaseRecord> doInBackground(Void... voids) {
            Response<CaseRecords> response = null;
            // Any IOException is dropped here and leaves response null, which the check below
            // turns into a null result and the generic "Error!" toast.
            try {
                response = WebApiManager.getInstance().getWebApi(OldCasesActivity.this)
                        .caseRecords()
                        .execute();
            } catch (IOException e) {
            }

            if (response != null && response.isSuccessful() && response.body() != null)
                return response.body().caseRecords;

            return null;
        }

        @Override
        protected void onPostExecute(List<CaseRecord> caseRecordList) {
            oldCasesProgressBar.setVisibility(View.GONE);
            if (caseRecordList == null) {
                Toast.makeText(OldCasesActivity.this, "Error!", Toast.LENGTH_SHORT).show();
                return;
            }

            allCaseRecords = caseRecordList;
            // An empty default means no saved search, so the whole list is shown; otherwise the
            // stored query is put back into the search view.
            String preferenceSearchQuery = getPreferences(MODE_PRIVATE).getString(PREFERENCE_SEARCH_QUERY, "");
            if (preferenceSearchQuery.isEmpty()) {
                oldCasesAdapter.setData(caseRecordList);
            } else {
                // Passing true submits the query, which runs onQueryTextSubmit to filter
                // allCaseRecords and store the query again.
                searchView.setQuery(preferenceSearchQuery, true);
            }
        }
    }

    class OldCaseAsyncTask extends AsyncTask<CaseRecord, Void, OldCaseResponse> {
        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected OldCaseResponse doInBackground(CaseRecord... caseRecords) {
            // Only the first record passed to execute is used; onOldCaseClicked always passes
            // exactly one.
            CaseRecord caseRecord = caseRecords[0];
            Response<Case> response;
            try {
                response = WebApiManager.getInstance().getWebApi(OldCasesActivity.this)
                        .getCaseByUnitNumber(caseRecord.unitNumber)
                        .execute();
            } catch (IOException e) {
                String message;
                // These three exception types point to no connection or an unreachable host, so
                // they get the connection hint; any other IOException gets a generic text. All of
                // them set a throwable, so the user sees only a toast.
                if (e instanceof ConnectException
                        || e instanceof SocketTimeoutException
                        || e instanceof UnknownHostException)
                    message = getResources().getString(R.string.check_your_internet_connection);
                else
                    message = "Unknown Error!";
                return new OldCaseResponse(null, e, message);
            }

            if (!response.isSuccessful()) {
                // Starts as the HTTP code, for example "Error code #404", and is replaced by the
                // "message" field if the error body parses as JSON with that key; on a parse or
                // read failure the code text is kept and the error is logged.
                String message = "Error code #" + response.code();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(errorBody.string());
                        message = jsonObject.getString("message");
                    } catch (JSONException e) {
                        Log.e("OldCaseAsyncTask", "errorResponseBody", e);
                    } catch (IOException e) {
                        Log.e("OldCaseAsyncTask", "errorResponseBody", e);
                    }
                }
                // A failed HTTP status is the only outcome with neither a case nor a throwable,
                // and onPostExecute treats that pair as a reason to sign out.
                return new OldCaseResponse(null, null, message);
            }

            Case aCase = response.body();
            // A successful reply with no body is reported with a throwable, so it ends in a toast
            // and not in a sign-out.
            if (aCase == null)
                return new OldCaseResponse(null, new Throwable(), getResources().getString(R.string.something_went_wrong));

            return new OldCaseResponse(aCase, null, "");
        }

        @Override
        protected void onPostExecute(OldCaseResponse oldCaseResponse) {
            // The dialog is dismissed before any branch runs, so no route leaves it on screen. After
            // onDestroy it is no longer showing and is left alone.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            // Transport failures and empty bodies stop here with their message; only HTTP error
            // replies get past this with no case.
            if (oldCaseResponse.throwable != null) {
                Toast.makeText(OldCasesActivity.this, oldCaseResponse.message, Toast.LENGTH_LONG).show();
                return;
            }

            SharedPreferences sharedPreferences = getSharedPreferences("myPref", MODE_PRIVATE);
            // Reached only from a non-successful HTTP reply: the whole "myPref" file is cleared,
            // including the stored login values, and Login is started.
            if (oldCaseResponse.oldCase == null) {
                sharedPreferences.edit()
                        .clear()
                        .remove("username")
                        .remove("fullName")
                        .remove("accessKey")
                        .apply();
                Toast.makeText(OldCasesActivity.this, oldCaseResponse.message, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(OldCasesActivity.this, Login.class);
                // CLEAR_TASK together with NEW_TASK empties the back stack, so the user cannot
                // return here after being signed out.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                return;
            }
            Case aCase = oldCaseResponse.oldCase;

            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Storing null under a key removes it, so this drops the old thumbnail and damages.
            // These edits are saved only by branches 3 and 4, which call apply; every other branch
            // returns without applying them.
            editor.putString("thumbnailUrl", null).remove("jsonExistingDamages");

            // The server's msg code picks the result: 3 starts a new case, 4 reopens or continues
            // an existing one, and 0, 2, 5, 6 and any other value only show a message.
            switch (aCase.msg) {
                case 0:
                    Toast.makeText(OldCasesActivity.this, getResources().getString(R.string.unit_license_not_provided), Toast.LENGTH_LONG).show();
                    return;
                case 2:
                    Toast.makeText(OldCasesActivity.this, getResources().getString(R.string.please_contact_admin), Toast.LENGTH_LONG).show();
                    return;
                case 3:
                    // Starts a new case: isNewCase "1" and beforeAfter "0", with no caseNumber
                    // written and the previous lookup's photos dropped.
                    editor.putString("unitNumber", aCase.unitNumber)
                            .putString("licensePlate", aCase.licensePlate)
                            .putString("model", aCase.model)
                            .putString("isNewCase", "1")
                            .putString("thumbnailUrl", aCase.thumbnailUrl)
                            .putString("carId", "" + aCase.carId)
                            .putString("beforeAfter", "0")
                            .remove("photos")
                            .apply();

                    SideBySide.start(OldCasesActivity.this);
                    return;
                case 4:
                    editor.putString("unitNumber", aCase.unitNumber)
                            .putString("licensePlate", aCase.licensePlate)
                            .putString("model", aCase.model)
                            .putString("isNewCase", "0")
                            .putString("caseNumber", "" + aCase.caseNumber)
                            .putString("thumbnailUrl", aCase.thumbnailUrl)
                            .putString("carId", "" + aCase.carId)
                            .putString("photos", aCase.photosToJson())
                            .apply();
                    // apply updates the in-memory preferences at once, so this reads the
                    // caseNumber written just above; a case number is converted to a string the
                    // same way here.
                    boolean checkIfCaseTaken = EntriesDBAdapter.getInstance().checkIfCaseTaken(sharedPreferences.getString("caseNumber", "-1"), "1");
                    // The existing case is continued as the "after" half only while it has no
                    // after-photos, its status is below 4 and the local database does not mark it
                    // as taken. For example, photosAfter 0 with status 2 goes to SideBySide with
                    // beforeAfter "1", while photosAfter 3 falls through.
                    if (1 > aCase.photosAfter && aCase.status < 4 && !checkIfCaseTaken) {
                        editor.putString("photosBefore", "" + aCase.photosBefore)
                                .putString("photosAfter", "" + aCase.photosAfter)
                                .putString("beforeAfter", "1")
                                .apply();
                        SideBySide.start(OldCasesActivity.this);
                        return;
                    }

                    // Status 15 only adds a notice; the case still goes on to be started as new
                    // below.
                    if (aCase.status == 15) {
                        Toast.makeText(OldCasesActivity.this, getResources().getString(R.string.previous_case_for_unit_archived), Toast.LENGTH_LONG).show();
                    }

                    // Overrides the isNewCase "0" written above, so a case that cannot be
                    // continued opens SideBySide as a new case with beforeAfter "0", still
                    // carrying the old caseNumber and photos.
                    editor.putString("beforeAfter", "0")
                            .putString("isNewCase", "1")
                            .apply();
                    SideBySide.start(OldCasesActivity.this);
                    return;
                case 5:
                    Toast.makeText(OldCasesActivity.this, getResources().getString(R.string.vehicle_not_found), Toast.LENGTH_LONG).show();
                    return;
                case 6:
                    Toast.makeText(OldCasesActivity.this, getResources().getString(R.string.that_car_archived), Toast.LENGTH_LONG).show();
                    return;
                default:
                    Toast.makeText(OldCasesActivity.this, getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
            }
        }
    }
}
