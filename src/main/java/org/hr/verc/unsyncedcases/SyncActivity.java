/*
 * Shows the upload progress of one case and starts that upload. start refuses with a toast while
 * SyncCaseService reports a sync in progress, and otherwise opens this screen with the case as a
 * serializable extra. onCreate reads the case back, wires the buttons, may show a Wi-Fi snackbar,
 * and then enqueues SyncCaseWorker. Between onResume and onPause, a local broadcast receiver turns
 * each status broadcast into title, message, progress and error-view updates, and keeps the latest
 * status for the error details dialog. Back is ignored, so the check in/out button is the exit
 * this code offers.
 */
package org.hr.verc.unsyncedcases;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkManager;

import com.google.android.material.snackbar.Snackbar;
import com.hr.damageid.R;

import org.hr.model.CaseDataSet;
import org.hr.verc.AppSettings;
import org.hr.verc.Maine;
import org.hr.verc.Utils;
import org.hr.verc.unsyncedcases.passport.PassportAsyncTask;
import org.hr.verc.unsyncedcases.passport.PassportResponse;
import org.hr.webapi.WebApiManager;

public class SyncActivity extends AppCompatActivity {


    //region < EXTRAs >
    private static final String EXTRA_CASE_DATA_SET = "extra_case_data_set";

    //region < Public Statics >
    public static void start(Context context, CaseDataSet caseDataSet) {
        // When the flag is set, the caller gets a long toast and no activity starts, so a second
        // sync is not launched from here while one is running.
        if (SyncCaseService.syncInProgress) {
            Toast.makeText(context, R.string.please_wait_for_currernt_sync, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(context, SyncActivity.class);
        // onCreate reads the case back with the same key and uses it at once, so callers must pass
        // a non-null case.
        intent.putExtra(EXTRA_CASE_DATA_SET, caseDataSet);
        context.startActivity(intent);
    }
    //endregion < Public Statics >

    //endregion < EXTRAs >

    //region < Init / Cleanup >
    //region < Mbrs >
    private CaseDataSet caseDataSet;
    /**
     * Set by the broadcast receiver from each status update. It stays null until the first
     * broadcast arrives and is passed as it is to the error details dialog.
     */
    private SyncStatusData syncStatusData;
    //endregion < Mbrs >

    //region < Activity >
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);

        //region < Init linked views >
        titleTextView = findViewById(R.id.titleTextView);
        messageTextView = findViewById(R.id.messageTextView);
        errorTextView = findViewById(R.id.errorTextView);
        uploadProgressBar = findViewById(R.id.uploadProgressBar);
        reviewPortalButton = findViewById(R.id.reviewPortalButton);
        shareCaseButton = findViewById(R.id.shareCaseButton);
        checkInOutButton = findViewById(R.id.checkInOutButton);
        errorDetailsButton = findViewById(R.id.errorDetailsButton);
        //endregion < Init linked views >

        caseDataSet = (CaseDataSet)getIntent().getSerializableExtra(EXTRA_CASE_DATA_SET);

        //region < Init UI >
        titleTextView.setText(getTitle(caseDataSet.caseNumber));
        //endregion < Init UI >

        errorDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SyncErrorDetailsDialog
                    .newInstance(caseDataSet, syncStatusData)
                    .show(getSupportFragmentManager(), SyncErrorDetailsDialog.TAG);
            }
        });

        // Opens Maine in a fresh task, clearing the current one, and finishes this screen. Because
        // back presses are ignored, this button is how the user leaves.
        checkInOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SyncActivity.this, Maine.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });

        reviewPortalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for a portal URL for this case with type "CASE". caseNumber must be a
                // decimal integer string, or Integer.valueOf throws before the task starts.
                new PassportAsyncTask(
                        WebApiManager.getInstance().getWebApi(SyncActivity.this),
                        Integer.valueOf(caseDataSet.caseNumber),
                "CASE") {
                    @Override
                    protected void onPostExecute(PassportResponse passportResponse) {
                        // The response can arrive after the user has left, so nothing is started
                        // once the activity is finishing.
                        if (isFinishing())
                            return;
                        // A null response is the failure case here: a short toast is shown and no
                        // browser is opened.
                        if (passportResponse == null) {
                            Toast.makeText(SyncActivity.this, "Error!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Hands the returned URL to whichever app handles ACTION_VIEW for it.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(passportResponse.url));
                        startActivity(intent);
                    }
                }.execute();
            }
        });
        // Uses the same flow as the review button, but asks with type "SHARE_CASE".
        shareCaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PassportAsyncTask(
                    WebApiManager.getInstance().getWebApi(SyncActivity.this),
                    Integer.valueOf(caseDataSet.caseNumber),
                "SHARE_CASE") {
                    @Override
                    protected void onPostExecute(PassportResponse passportResponse) {
                        if (isFinishing())
                            return;
                        if (passportResponse == null) {
                            Toast.makeText(SyncActivity.this, "Error!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                   Uri.parse(passportResponse.url));
                        startActivity(intent);
                    }
                }.execute();
            }
        });

        // The snackbar is only a notice with a shortcut to AppSettings. The upload below is still
        // enqueued whether or not Wi-Fi is required.
        if (Utils.isWiFiRequiredForSync(this)) {
            Snackbar.make(findViewById(R.id.snackbarLayout), R.string.settings_require_wifi,
                          Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(v.getContext(), AppSettings.class));
                    }
                })
                .show();
        }
        // Enqueued only after every view and listener is ready. Progress then reaches the screen
        // through the receiver registered in onResume.
        SyncCaseWorker.enqueueWork(this, caseDataSet);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only while the screen is resumed, so broadcasts sent while it
        // is paused are missed. The screen catches up on the next broadcast.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            broadcastReceiver,
            SyncCaseService.getIntentFilter());
    }

    @Override
    public void onPause() {
        // Unregistering here keeps this paired with the registration in onResume, so the receiver
        // never touches views while the screen is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // ignore on Back pressed
    }
    //endregion < Activity >

    private String getTitle(String caseNumber) {
        // Builds the title from the case_ string, then "#", then the number, then the uploading
        // string. For case "123" the middle part is "#123".
        return
            getResources().getString(R.string.case_)
            + "#" + caseNumber
            + getResources().getString(R.string.uploading);
    }

    //region < Layout >
    TextView titleTextView;

    TextView messageTextView;

    TextView errorTextView;

    ProgressBar uploadProgressBar;

    Button reviewPortalButton;

    Button shareCaseButton;

    Button checkInOutButton;

    Button errorDetailsButton;
    //endregion < Layout >
    //endregion < Init / Cleanup >

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast replaces both the stored status and the displayed case with the ones
            // it carries. This lets the title follow whichever case is being uploaded, which may
            // not be the case that opened the screen.
            SyncStatusData syncStatusData = SyncCaseService.getSyncStatusData(intent);
            SyncActivity.this.syncStatusData = syncStatusData;
            caseDataSet = syncStatusData.caseDataSet;
            titleTextView.setText(getTitle(caseDataSet.caseNumber));
            messageTextView.setText(syncStatusData.message);
            uploadProgressBar.setProgress(syncStatusData.progress);
            // The error views are hidden on every broadcast and shown again only for an error
            // action. They therefore reflect only the most recent status.
            errorTextView.setVisibility(View.GONE);
            errorDetailsButton.setVisibility(View.GONE);
            String action = intent.getAction();
            // A broadcast without an action still updates the title, message and progress above.
            if (action == null) {
                return;
            }
            switch (action) {
                // Success fills the bar to 100 whatever progress value the status carried.
                case "action_upload_success":
                    uploadProgressBar.setProgress(100);
                    break;
                // An error shows the status message as a toast and reveals the error text and the
                // details button, which opens SyncErrorDetailsDialog with the stored status.
                case "action_upload_error":
                    Toast.makeText(context, syncStatusData.message, Toast.LENGTH_LONG).show();
                    uploadProgressBar.setProgress(syncStatusData.progress);
                    errorTextView.setVisibility(View.VISIBLE);
                    errorDetailsButton.setVisibility(View.VISIBLE);
                    break;
                // This case uploaded, but other cases still need syncing. An indefinite snackbar
                // offers to sync all of them.
                case "action_upload_success_check_for_more":
                    uploadProgressBar.setProgress(100); // cases have unsynced photos
                    Snackbar.make((View)uploadProgressBar.getParent(),
                                  R.string.sync_other_cases,
                                  Snackbar.LENGTH_INDEFINITE)
                        .setAction("Sync all", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Pending and running work tagged "SyncCaseWorker" is cancelled
                                // first, so the new job passes null instead of a case and does not
                                // run beside older jobs.
                                WorkManager.getInstance(SyncActivity.this).cancelAllWorkByTag("SyncCaseWorker");
                                SyncCaseWorker.enqueueWork(SyncActivity.this, null); // sync all
                            }
                        })
                        .show();
                    break;
            }
        }

    };
}
