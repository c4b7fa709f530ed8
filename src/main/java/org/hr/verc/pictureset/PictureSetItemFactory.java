package org.hr.verc.pictureset;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.collection.SparseArrayCompat;

import com.hr.damageid.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hr.model.CompanySettings;
import org.hr.model.PhotoDataSet;
import org.hr.model.PhotoPositions;
import org.hr.verc.ContextImp;
import org.hr.verc.LocalFile;
import org.hr.verc.icongenerator.IconGenerator;
import org.hr.verc.template.TemplatePosition;

/**
 * Builds the picture set grid: one tile per template position in template order, then one tile
 * per stored "Other" photo the template does not hold, then the trailing "add other" tile (the
 * only one without a photo position). A tile has a thumbBitmap exactly when its photo file could
 * be decoded.
 */
class PictureSetItemFactory {
    /**
     * Same tile size PictureSet uses for its generated "Other" icons (96dp).
     */
    private static final int THUMB_SIZE_DP = 96;

    private final Context context;
    private final int thumbSize;

    private PictureSetItemFactory(Context context) {
        this.context = context;
        this.thumbSize = (int) (THUMB_SIZE_DP * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    static PictureSetItemFactory get(Context context) {
        return new PictureSetItemFactory(context);
    }

    List<PictureSetItem> from(Map<Integer, PhotoDataSet> photosByPhotoId, SparseArrayCompat<TemplatePosition> positions, int templateId, boolean isLegacy) {
        List<PictureSetItem> items = new ArrayList<>();
        CompanySettings companySettings = new CompanySettings();

        /*------------------------ Template positions, by order ---------------------------*/
        List<TemplatePosition> orderedPositions = new ArrayList<>(positions.size());
        for (int i = 0; i < positions.size(); i++) {
            orderedPositions.add(positions.valueAt(i));
        }
        Collections.sort(orderedPositions, new Comparator<TemplatePosition>() {
            @Override
            public int compare(TemplatePosition a, TemplatePosition b) {
                return Integer.compare(a.order, b.order);
            }
        });

        for (TemplatePosition position : orderedPositions) {
            PhotoPositions photoPositions = PhotoPositions.getForPhotoId(position.position);
            if (photoPositions == null) {
                // unknown position, nothing to show (a null position would make it the add tile)
                continue;
            }

            // A company custom label replaces the template label.
            String customLabel = companySettings.customPositionLabel(photoPositions.photoId);
            String title = customLabel != null ? customLabel : position.label;
            String iconUrl = position.iconUrl != null ? position.iconUrl : "";

            // Legacy templates have built-in thumbnails: template 5 the limited ("_five") set,
            // otherwise the full set.
            int thumbResId = 0;
            if (isLegacy) {
                String drawableName = templateId == PhotoPositions.PHOTO_VERSION_LIMITED ? photoPositions.pathLimited : photoPositions.widget;
                if (drawableName != null) {
                    thumbResId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
                }
            }

            // Custom positions without an icon get a generated one; on non-legacy templates every
            // position counts as custom.
            Bitmap thumbIcon = null;
            boolean isCustom = isLegacy ? position.isCustom : true;
            if (isCustom && iconUrl.isEmpty()) {
                thumbIcon = IconGenerator.generate(title, thumbSize, photoPositions.photoId, title);
            }

            items.add(new PictureSetItem(0, title, thumbResId, thumbIcon,
                    decodeThumbnail(photosByPhotoId.get(photoPositions.photoId)), photoPositions, iconUrl));
        }

        /*------------------------ Stored Others missing from the template ---------------------------*/
        List<Integer> otherPhotoIds = new ArrayList<>();
        for (Integer photoId : photosByPhotoId.keySet()) {
            if (photoId >= PhotoPositions.getFirstOther().photoId && positions.get(photoId) == null
                    && PhotoPositions.getForPhotoId(photoId) != null) {
                otherPhotoIds.add(photoId);
            }
        }
        Collections.sort(otherPhotoIds);

        HashMap<Integer, String> otherCustomLabels = companySettings.getOtherCustomLabels();
        for (int i = 0; i < otherPhotoIds.size(); i++) {
            int photoId = otherPhotoIds.get(i);
            // Numbered like PictureSet.addOtherItem: the n-th extra tile is "Other n".
            String title = otherCustomLabels.get(photoId);
            if (title == null) {
                title = "Other " + (i + 1);
            }
            items.add(new PictureSetItem(0, title, 0, IconGenerator.generate(title, thumbSize, photoId, title),
                    decodeThumbnail(photosByPhotoId.get(photoId)), PhotoPositions.getForPhotoId(photoId), ""));
        }

        /*------------------------ Trailing "add other" tile ---------------------------*/
        items.add(new PictureSetItem(R.string.pictureset_add_other, null, android.R.drawable.ic_input_add, null, null, null, ""));

        return items;
    }

    /**
     * Decodes the photo file downsampled to about the tile size; null when there is no photo or
     * the file cannot be decoded.
     */
    private Bitmap decodeThumbnail(PhotoDataSet photo) {
        if (photo == null) {
            return null;
        }

        File file = new LocalFile(new ContextImp(context), photo.format, photo.uuid).getUuidFile();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);

        // Largest power of two that keeps both sides at least the tile size.
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= thumbSize && options.outHeight / (inSampleSize * 2) >= thumbSize) {
            inSampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
