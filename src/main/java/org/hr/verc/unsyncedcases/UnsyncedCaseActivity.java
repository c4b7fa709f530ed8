/*
 * Detail screen for one unsynced case: it shows the case's text and its photo list, plus a sync
 * button. start passes the case as a serializable extra, and onCreate reads it back and fills
 * every view from it. The sync button goes through SyncActivity.start, which may refuse with a
 * toast while another sync is running.
 */
package org.hr.verc.unsyncedcases;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.hr.damageid.R;

import org.hr.model.CaseDataSet;

public class UnsyncedCaseActivity extends AppCompatActivity {


    //region < EXTRAs >
    private static final String CASE_DATA_SET_EXTRA = "extra_case_data_set";
    //endregion < EXTRAs >

    //region < Public Statics >
    public static void start(Context context, CaseDataSet caseDataSet) {
        Intent intent = new Intent(context, UnsyncedCaseActivity.class);
        // onCreate calls toString and reads photos on this value at once, so it must be non-null.
        intent.putExtra(CASE_DATA_SET_EXTRA, caseDataSet);
        context.startActivity(intent);
    }
    //endregion < Public Statics >


    //region < Init / Cleanup >
    //region < Members >
    private UnsyncedPhotosAdapter adapter;

    private CaseDataSet caseDataSet;
    //endregion < Members >

    //region < Activity >
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unsynced_case);

       //region < Init linked views >
        recyclerView = findViewById(R.id.recyclerView);
        syncButton = findViewById(R.id.syncButton);
        caseDataSetTextView = findViewById(R.id.caseDataSetTextView);
        //endregion < Init linked views >

        caseDataSet = (CaseDataSet) getIntent().getSerializableExtra(CASE_DATA_SET_EXTRA);

        //region < Init UI >
        caseDataSetTextView.setText(caseDataSet.toString());
        // Draws a vertical divider between photo rows.
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        adapter = new UnsyncedPhotosAdapter();
        recyclerView.setAdapter(adapter);
        // The adapter is given the case's photos list once. The list is not reloaded later on this
        // screen.
        adapter.setData(caseDataSet.photos);
        syncButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Routed through SyncActivity.start rather than a direct intent, so the
                    // sync-in-progress check applies.
                    SyncActivity.start(UnsyncedCaseActivity.this, caseDataSet);
                }
        });
        //endregion < Init UI >
    }
    //endregion < Activity >

    //region < Layout >
    RecyclerView recyclerView;

    Button syncButton;

    TextView caseDataSetTextView;
    //endregion < Layout >
    //endregion < Init / Cleanup >
}
