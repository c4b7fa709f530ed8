/*
 * RecyclerView adapter that lists cases, one row per case showing its toString text. Tapping a row
 * opens UnsyncedCaseActivity for that case. setData copies the given cases into the adapter's own
 * list and redraws every row.
 */
package org.hr.verc.unsyncedcases;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hr.damageid.R;

import java.util.ArrayList;
import java.util.List;

import org.hr.model.CaseDataSet;

public class UnsyncedCasesAdapter extends RecyclerView.Adapter<UnsyncedCasesAdapter.CaseDataSetHolder> {

    //region < Init / Cleanup >
    //region < Mbrs >
    private List<CaseDataSet> caseDataSets = new ArrayList<>();
    //endregion < Mbrs >

    //region < Adapter >
    @Override
    public CaseDataSetHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CaseDataSetHolder(LayoutInflater
            .from(parent.getContext())
            .inflate(R.layout.item_unsynced_case, parent, false));
    }

    @Override
    public void onBindViewHolder(CaseDataSetHolder holder, int position) {
        holder.bind(caseDataSets.get(position));
    }

    @Override
    public int getItemCount() {
        return caseDataSets.size();
    }
    //endregion < Adapter >

    public void setData(List<CaseDataSet> caseDataSets) {
        // Contents are copied into the adapter's own list, so later edits to the caller's list
        // have no effect until the next setData. The argument must not be null, or addAll throws.
        this.caseDataSets.clear();
        this.caseDataSets.addAll(caseDataSets);
        // A full refresh redraws every row, with no per-item change animations.
        this.notifyDataSetChanged();
    }
    //endregion < Init / Cleanup >

    static class CaseDataSetHolder extends RecyclerView.ViewHolder {

        CaseDataSetHolder(View v) {
            super(v);
            caseDataSetTextView = v.findViewById(R.id.caseDataSetTextView);
        }

        //region < Elements >
        TextView caseDataSetTextView;

        //endregion < Elements >

        //region < Element Configuration >
        void bind(final CaseDataSet caseDataSet) {
            caseDataSetTextView.setText(caseDataSet.toString());
            // The listener is set again on every bind because holders are recycled. A tap
            // therefore opens the case currently bound to that row.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UnsyncedCaseActivity.start(v.getContext(), caseDataSet);
                }
            });
        }
        //endregion < Element Configuration >
    }
}
