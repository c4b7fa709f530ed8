/*
 * Binds CaseRecord items to rows of a RecyclerView and sends row clicks to a Listener. The adapter
 * keeps its own list, which setData replaces wholesale.
 */
package org.hr.verc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.hr.damageid.R;

import java.util.ArrayList;
import java.util.List;

import org.hr.model.CaseRecord;

public class OldCasesAdapter extends RecyclerView.Adapter<OldCasesAdapter.CaseRecordHolder> {
    private Listener listener;
    private List<CaseRecord> caseRecords;

    public OldCasesAdapter(Listener listener) {
        this.listener = listener;
        // Starts empty so getItemCount is 0 until the first setData.
        caseRecords = new ArrayList<>();
    }

    @Override
    public CaseRecordHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CaseRecordHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_old_case, parent, false));
    }

    @Override
    public void onBindViewHolder(CaseRecordHolder holder, int position) {
        holder.bind(caseRecords.get(position), listener);
    }

    /**
     * Copies the given list instead of keeping a reference, so a caller may later clear or reuse
     * its own list; the argument must not be null, since addAll would throw.
     */
    public void setData(List<CaseRecord> caseRecords) {
        this.caseRecords.clear();
        this.caseRecords.addAll(caseRecords);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return caseRecords.size();
    }

    static class CaseRecordHolder extends RecyclerView.ViewHolder {
        TextView caseNumberTextView;
        TextView unitNumberTextView;
        TextView dateOutTextView;
        ImageView statusImageView;

        CaseRecordHolder(View itemView) {
            super(itemView);

            caseNumberTextView = itemView.findViewById(R.id.caseNumberTextView);
            unitNumberTextView = itemView.findViewById(R.id.unitNumberTextView);
            dateOutTextView = itemView.findViewById(R.id.dateOutTextView);
            statusImageView = itemView.findViewById(R.id.statusImageView);
        }

        void bind(@NonNull final CaseRecord caseRecord, @NonNull final Listener listener) {
            caseNumberTextView.setText(String.valueOf(caseRecord.caseNumber));
            unitNumberTextView.setText(caseRecord.unitNumber);
            dateOutTextView.setText(caseRecord.getFormattedDateOut());
            statusImageView.setImageResource(caseRecord.getStatusIcon());

            // Holders are recycled, so the click listener is set again on each bind to capture the
            // record now shown in this row.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onOldCaseClicked(caseRecord);
                }
            });
        }
    }

    /**
     * Implemented by the screen that owns the adapter; it receives the tapped record unchanged.
     */
    interface Listener {
        void onOldCaseClicked(@NonNull CaseRecord caseRecord);
    }
}
