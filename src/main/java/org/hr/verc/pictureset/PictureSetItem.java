/*
 * Plain data for one grid tile, with image sources checked by the adapter in order: taken bitmap,
 * URL, generated icon, resource.
 */
package org.hr.verc.pictureset;

import android.graphics.Bitmap;

import org.hr.model.PhotoPositions;

/**
 * Item for the picture set grid
 */

class PictureSetItem {
    public int titleResId;
    public String title;
    public int thumbResId;
    public Bitmap thumbBitmap;
    /**
     * Null marks the add tile.
     */
    public PhotoPositions photoPositions;
    public Bitmap thumbIcon;
    /**
     * Empty means no URL; it must not be null when bound.
     */
    public String thumbUrl;

    public PictureSetItem() {
    }

    public PictureSetItem(int titleResId, String title, int thumbResId, Bitmap thumbIcon, Bitmap thumbBitmap, PhotoPositions photoPositions, String thumbUrl){
        this.titleResId = titleResId;
        this.title = title;
        this.thumbResId = thumbResId;
        this.thumbBitmap = thumbBitmap;
        this.photoPositions = photoPositions;
        this.thumbIcon = thumbIcon;
        this.thumbUrl = thumbUrl;
    }
}
