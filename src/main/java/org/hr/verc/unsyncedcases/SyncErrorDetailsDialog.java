/*
 * Dialog that shows why a sync failed and offers to retry. newInstance stores the case and status
 * in the fragment arguments, and onCreate reads them back, so both survive when the fragment is
 * recreated. onCreateDialog joins the status message with the throwable's message. Retry cancels
 * all work tagged "SyncCaseWorker" and enqueues the same case again. Cancel only dismisses the
 * dialog.
 */
package org.hr.verc.unsyncedcases;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.work.WorkManager;

import com.hr.damageid.R;

import org.hr.model.CaseDataSet;

public class SyncErrorDetailsDialog extends DialogFragment {


    /**
     * SyncActivity uses this as the fragment-manager tag when it shows the dialog.
     */
    public static final String TAG = "SyncErrorDetails";

    //region < EXTRAs >
    private static final String CASE_DATA_SET_EXTRA = "extra_case_data_set";

    private static final String SYNC_STATUS_DATA_EXTRA = "extra_sync_status_data";
    //endregion < EXTRAs >

    //region < Init/Cleanup >
    public static SyncErrorDetailsDialog newInstance(CaseDataSet caseDataSet, SyncStatusData syncStatusData) {
        Bundle args = new Bundle();
        // Values go into the arguments bundle rather than constructor fields, because the
        // framework restores arguments when it recreates the fragment.
        args.putSerializable(CASE_DATA_SET_EXTRA, caseDataSet);
        args.putSerializable(SYNC_STATUS_DATA_EXTRA, syncStatusData);
        SyncErrorDetailsDialog fragment = new SyncErrorDetailsDialog();
        fragment.setArguments(args);
        return fragment;
    }

    //region < Members >
    private CaseDataSet caseDataSet;
    private SyncStatusData syncStatusData;
    //endregion < Members >

    //region < Dialog >
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        caseDataSet = (CaseDataSet)getArguments().getSerializable(CASE_DATA_SET_EXTRA);
        // onCreateDialog dereferences both values, so callers must pass a non-null status and
        // case.
        syncStatusData = (SyncStatusData)getArguments().getSerializable(SYNC_STATUS_DATA_EXTRA);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        String message = syncStatusData.message;
        // For example, message "Upload failed" with an exception message of "timeout" becomes
        // "Upload failed", a blank line, then "timeout".
        if (syncStatusData.throwable != null) {
            message += "\n\n";
            message += syncStatusData.throwable.getMessage();
        }
        return new AlertDialog.Builder(getContext())
            .setTitle(
                getString(R.string.sync)
                + caseDataSet.caseNumber
                +" "+ getString(R.string.error_details))
            .setMessage(message)
            .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling first prevents an older queued sync from running beside the
                    // retried one.
                    WorkManager.getInstance(getContext()).cancelAllWorkByTag("SyncCaseWorker");
                    SyncCaseWorker.enqueueWork(getContext(), caseDataSet);
                }
            })
            .setNegativeButton("Cancel",null)
            .create();
    }
    //endregion < Dialog >

    //endregion < Init/Cleanup >
}
