package org.hr.verc.rectangledemo;

import android.graphics.RectF;

import com.squareup.moshi.Json;

/**
 * One damage mark on a photo. dx, dy and dr are fractions of the displayed image; the API fields
 * hold pixels of the original photo and are the only ones serialized. RectangleManager converts
 * between both (setupCirclesForDamageApi, setupCirclesForLocal).
 */
public class DamageCircle {
    @Json(name = "x")               public int x;
    @Json(name = "y")               public int y;
    @Json(name = "r")               public int r;
    @Json(name = "damageType")      public int damageType;
    @Json(name = "damageComment")   public String damageComment;
    @Json(name = "position")        public int position;
    @Json(name = "photoWidth")      public int photoWidth;
    @Json(name = "photoHeight")     public int photoHeight;

    public transient float dx, dy, dr;
    public transient int typeId;
    public transient String type;
    public transient String comment;
    public transient boolean editMode;
    public transient RectF labelRect = new RectF();

    /**
     * Used by Moshi, so labelRect is set on parsed circles too.
     */
    private DamageCircle() {
    }

    public DamageCircle(float dx, float dy, float dr) {
        this.dx = dx;
        this.dy = dy;
        this.dr = dr;
    }

    public DamageCircle(float dx, float dy, float dr, String type) {
        this(dx, dy, dr);
        this.type = type;
    }
}
