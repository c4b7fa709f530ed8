/*
 * Holds the grid's tiles in one list and binds each to a thumbnail and title, sending taps back
 * with the text the tile shows. addItem, getLastOrdinal and getLastPhotoId treat the final element
 * as the add tile and read the tile just before it. The static NEXT_OTHER_PHOTO_POSITION is state
 * shared with PictureSet, which resets and sets it.
 */
package org.hr.verc.pictureset;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hr.damageid.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

import org.hr.model.PhotoPositions;

/**
 * Adapter for the picture set grid
 */

public class PictureSetAdapter extends RecyclerView.Adapter<PictureSetAdapter.PictureSetHolder>{
    private final List<PictureSetItem> items;
    private final Listener listener;
    /**
     * Null until the first Other tile is added after a grid load; read by PictureSet when an empty
     * Other tile is tapped.
     */
    public static PhotoPositions NEXT_OTHER_PHOTO_POSITION;

    /**
     * Receives the tapped item and the tile's displayed text, so resource titles arrive already
     * resolved.
     */
    interface Listener{
        void onPictureSetClicked(PictureSetItem pictureSetItem, String title);
    }

    public PictureSetAdapter(Listener listener){
        this.listener = listener;
        items = new ArrayList<>();
    }

    @Override
    public PictureSetHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PictureSetHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_picture_set, parent, false)
        );
    }

    @Override
    public void onBindViewHolder(final PictureSetHolder holder, final int position) {
        holder.bind(items.get(position), listener);
    }

    @Override
    public int getItemCount(){
        return items.size();
    }

    /**
     * Replaces all contents and refreshes the whole grid.
     */
    public void setData(List<PictureSetItem> data){
        items.clear();

        items.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Needs at least one item. The new tile goes before the last element, and after insertion it
     * sits at size - 2, e.g. 11 items put it at index 10.
     */
    public void addItem(PictureSetItem pictureSetItem) {
        items.add(items.size() - 1, pictureSetItem);
        notifyItemInserted(items.size() - 2);
    }

    static class PictureSetHolder extends RecyclerView.ViewHolder{
        ImageView thumbImageView;
        TextView thumbTextView;

        PictureSetHolder(View itemView){
            super(itemView);

            thumbImageView = itemView.findViewById(R.id.thumbImageView);
            thumbTextView = itemView.findViewById(R.id.thumbTextView);
        }

        void bind(final PictureSetItem pictureSetItem, final Listener listener){
            // Image priority is taken bitmap, then URL, then generated icon, then resource.
            // thumbUrl must be non-null, since isEmpty is called on it. A load still pending for
            // the item this holder showed before is dropped first.
            Picasso.with(thumbImageView.getContext()).cancelRequest(thumbImageView);
            if(pictureSetItem.thumbBitmap != null) {
                thumbImageView.setImageBitmap(pictureSetItem.thumbBitmap);
            } else if(!pictureSetItem.thumbUrl.isEmpty()) {
                loadThumbUrl(pictureSetItem);
            } else if (pictureSetItem.thumbIcon != null) {
                thumbImageView.setImageBitmap(pictureSetItem.thumbIcon);
            } else {
                thumbImageView.setImageResource(pictureSetItem.thumbResId);
            }

            if(pictureSetItem.title != null){
                thumbTextView.setText(pictureSetItem.title);
            } else if(pictureSetItem.titleResId != 0){
                thumbTextView.setText(pictureSetItem.titleResId);
            }

            // The title is read from the view when tapped, not from the item.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onPictureSetClicked(pictureSetItem, thumbTextView.getText().toString());
                }
            });
        }

        /**
         * The resource image serves as both placeholder and error image, and only when one is set.
         */
        private void loadThumbUrl(PictureSetItem pictureSetItem) {
            RequestCreator creator = Picasso.with(thumbImageView.getContext())
                    .load(pictureSetItem.thumbUrl);
            if (pictureSetItem.thumbResId != 0) {
                creator.placeholder(pictureSetItem.thumbResId)
                       .error(pictureSetItem.thumbResId);
            }
            creator.into(thumbImageView);
        }
    }

    /**
     * Ordinal of the position held by the tile before the add tile. With no tile or no position,
     * it gives 0, or for legacy one below the first Other ordinal. Legacy positions below the
     * first Other are raised to that same value.
     */
    public int getLastOrdinal(boolean isLegacy) {
        if(items.size() <= 1) {
            return isLegacy ? PhotoPositions.getFirstOther().ordinal() - 1 : 0;
        }

        PictureSetItem item = items.get(items.size() - 2);

        if(item.photoPositions == null) {
            return isLegacy ? PhotoPositions.getFirstOther().ordinal() - 1 : 0;
        }

        if(isLegacy && item.photoPositions.ordinal() < PhotoPositions.getFirstOther().ordinal()) {
            return PhotoPositions.getFirstOther().ordinal() - 1;
        }

        return item.photoPositions.ordinal();
    }

    /**
     * Returns 0 when only the add tile is present. Ids below DASHBOARD (the fixed positions) are
     * raised to DASHBOARD's id, so the first Other added gets DASHBOARD's id plus one.
     */
    public int getLastPhotoId(boolean isLegacy) {
        if(items.size() <= 1) {
            return 0;
        }

        PictureSetItem item = items.get(items.size() -2);

        int photoId = item.photoPositions != null ? item.photoPositions.photoId : 0;
        if(photoId < PhotoPositions.DASHBOARD.photoId) {
            photoId = PhotoPositions.DASHBOARD.photoId;
        }

        return photoId;
    }

    /**
     * Returns the adapter's own list, so changes made through it reach the grid without any change
     * notification.
     */
    public List<PictureSetItem> getItems() {
        return items;
    }
}
