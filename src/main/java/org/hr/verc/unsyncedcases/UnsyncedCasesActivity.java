package org.hr.verc.unsyncedcases;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.hr.damageid.R;

import java.util.ArrayList;
import java.util.List;

import org.hr.model.CaseDataSet;
import org.hr.verc.EntriesDBAdapter;

/**
 * Lists cases from getCases(true) and reloads them in onResume whenever the static changed flag is
 * set.
 */
public class UnsyncedCasesActivity extends AppCompatActivity {

    //region < EXTRAs >
    /**
     * An extra to discover an unsynced case by entry for case which has just been turned in
     */
    private static final String EXTRA_NEW_CASE_NUMBER = "new_case_number_extra";

    /**
     * Optional case number. When it matches a listed case, that case opens straight away.
     */
    private String newCaseNumber;
    //endregion < EXTRAs >

    //region < Public Statics >
    public static void start(Context context) {
        Intent intent = new Intent(context, UnsyncedCasesActivity.class);
        context.startActivity(intent);
    }
    //endregion < Public Statics >

    //region < Init / Cleanup >
    //region < Mbrs >
    UnsyncedCasesAdapter adapter;
    //endregion < Mbrs >

    //region < Activity >
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unsynced_cases);

        newCaseNumber = getIntent().getStringExtra(EXTRA_NEW_CASE_NUMBER);

        //region < Init linked views >
        recyclerView = findViewById(R.id.recyclerView);
        //endregion < Init linked views >

        //region < Init data >
        List<CaseDataSet> caseDataSets = null;
        EntriesDBAdapter dbHelper = null;
        try {
            // The DB adapter is closed in finally even when getCases throws. A failure leaves
            // caseDataSets null.
            dbHelper = EntriesDBAdapter.getInstance();
            caseDataSets = dbHelper.getCases(true);
        } catch (Exception ex) {
            Log.e("UnsyncedCases", "dbHelper.getCases(true)", ex);
        } finally {
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
        // A null list (load failed) and an empty list show different toasts. Either way the
        // adapter is never created and onCreate stops here.
        if (caseDataSets == null) {
            Toast.makeText(this, R.string.no_cases_found, Toast.LENGTH_LONG).show();
            return;
        } else if (caseDataSets.isEmpty()) {
            Toast.makeText(this, R.string.no_cases_found_size0, Toast.LENGTH_LONG).show();
            return;
        }
        //endregion < Init data >

        //region < Init UI >
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        adapter = new UnsyncedCasesAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setData(caseDataSets);
        //endregion < Init UI >

        // did we have just turned our new case?
        if (newCaseNumber != null) {
            for (CaseDataSet pendingCase : caseDataSets) {
                if (pendingCase.caseNumber.equals(newCaseNumber)) {
                    UnsyncedCaseActivity.start(this, pendingCase);
                    break;
                }
            }
        }
    }

    // region < onResume > refresh if needed
    @Override
    protected void onResume() {
        super.onResume();
        // Any code can set the static flag to force a reload on the next resume. It is cleared
        // after one reload. A failed load leaves an empty list, which clears the adapter and shows
        // the empty toast. A list that was never shown (no adapter) is left as it is.
        if (changed && adapter != null) {
            List<CaseDataSet> caseDataSets = new ArrayList<>();
            EntriesDBAdapter dbAdapter = null;
            try  {
                dbAdapter = EntriesDBAdapter.getInstance();
                caseDataSets = dbAdapter.getCases(true);
            } catch (Exception ex) {
                Log.e("UnsyncedCases", "dbHelper.getCases(true)", ex);
            } finally {
                if (dbAdapter != null) {
                    dbAdapter.close();
                }
            }
            adapter.setData(caseDataSets);
            if (caseDataSets.isEmpty()) {
                Toast.makeText(this, R.string.no_cases_found_size0, Toast.LENGTH_LONG).show();
            }
            changed = false;
        }
    }
    //endregion < onResume >

    //endregion < Activity >

    //region < UI >
    RecyclerView recyclerView;
    //endregion < UI >
    //endregion < Init / Cleanup >

    public static boolean changed = false;
}
