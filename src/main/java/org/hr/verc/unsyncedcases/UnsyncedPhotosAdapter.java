package org.hr.verc.unsyncedcases;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hr.damageid.R;

import java.util.ArrayList;
import java.util.List;

import org.hr.model.PhotoDataSet;

/**
 * One row per photo of an unsynced case, showing its toString().
 */
public class UnsyncedPhotosAdapter extends RecyclerView.Adapter<UnsyncedPhotosAdapter.PhotoDataSetHolder> {

    //region < Init / Cleanup >
    //region < Mbrs >
    private List<PhotoDataSet> photoDataSets = new ArrayList<>();
    //endregion < Mbrs >

    //region < Adapter >
    @Override
    public PhotoDataSetHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PhotoDataSetHolder(LayoutInflater
            .from(parent.getContext())
            .inflate(R.layout.item_unsynced_photo, parent, false));
    }

    @Override
    public void onBindViewHolder(PhotoDataSetHolder holder, int position) {
        holder.bind(photoDataSets.get(position));
    }

    @Override
    public int getItemCount() {
        return photoDataSets.size();
    }
    //endregion < Adapter >

    public void setData(List<PhotoDataSet> photoDataSets) {
        // Copied into the adapter's own list, like UnsyncedCasesAdapter.setData.
        this.photoDataSets.clear();
        this.photoDataSets.addAll(photoDataSets);
        this.notifyDataSetChanged();
    }
    //endregion < Init / Cleanup >

    static class PhotoDataSetHolder extends RecyclerView.ViewHolder {

        PhotoDataSetHolder(View v) {
            super(v);
            photoDataSetTextView = v.findViewById(R.id.photoDataSetTextView);
        }

        //region < Elements >
        TextView photoDataSetTextView;
        //endregion < Elements >

        //region < Element Configuration >
        void bind(final PhotoDataSet photoDataSet) {
            photoDataSetTextView.setText(photoDataSet.toString());
        }
        //endregion < Element Configuration >
    }
}
