/*
 * Keeps the damage circles drawn on each photo in one shared instance, caches them per photo
 * number and converts them to and from JSON. Circle centres and radii are stored as fractions of
 * the displayed image bounds, so they survive a change of view size; the getters scale them back
 * to screen pixels for hit tests. Call init with the photo number before using the list methods,
 * and call initializeDefaultValuesInPixels and set imageBounds before anything that measures or
 * creates circles. setupCirclesForDamageApi and setupCirclesForLocal convert between these
 * fractions and whole pixels of the original photo.
 */
package org.hr.verc.rectangledemo;

import android.graphics.RectF;
import android.util.Log;
import android.util.SparseArray;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hr.verc.rectangledemo.existingdamage.ExistingDamage;
import org.hr.webapi.WebApiManager;

public class RectangleManager {
    private static final int LABEL_TEXT_SIZE = 12;
    private static final int LABEL_PADDING = 4; // <=== THIS SHOULD BE THE SAME AS STROKE_WIDTH
    private static final int RESIZE_HANDLE_SIZE = 10;
    private static final int STROKE_WIDTH = 4;
    private static final int MIN_RADIUS = 16;
    private static final int DEFAULT_RADIUS = 24;
    private static final int MAX_RADIUS = 72;
    private static final int MOVEMENT_HANDLE_RADIUS = 5;

    private static RectangleManager ourInstance;
    public static int ORIGINAL_HEIGHT = 1;
    public static int ORIGINAL_WIDTH = 1;
    /**
     * Cache of circle lists keyed by photo number; the entry for photoId is normally the same list
     * object as circles, so edits to one show in the other.
     */
    private SparseArray<List<DamageCircle>> damagesByPhoto = new SparseArray<>();
    private int photoId;
    private JsonAdapter<List<DamageCircle>> jsonAdapter;

    public Map<Integer, String> damageTypes;
    public RectF imageBounds;
    public int defaultRadius, minRadius, maxRadius, strokeWidth, movementHandleRadius, resizeHandleSize, labelPadding, labelTextSize;
    public float density;
    /**
     * The list for the current photo; it stays null until init or setCirclesFromJson runs, and
     * most methods below iterate it without a null check.
     */
    private List<DamageCircle> circles;

    public static RectangleManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new RectangleManager();
        }
        return ourInstance;
    }

    /**
     * Drops the shared instance so the next getInstance builds a new one with an empty cache.
     */
    public static void reset() {
        if (ourInstance != null) {
            ourInstance = null;
        }
    }

    private RectangleManager() {
        jsonAdapter = WebApiManager.getInstance().getMoshi().adapter(Types.newParameterizedType(List.class, DamageCircle.class));
    }

    /**
     * A cached list with at least one circle is reused as is, so the JSON is ignored; a missing or
     * empty cached list is replaced by parsing the JSON.
     */
    public void init(int photoNumber, String damages, Map<Integer, String> damageTypes) {
        this.photoId = photoNumber;
        this.damageTypes = damageTypes;

        circles = damagesByPhoto.get(photoId);
        if (circles == null || circles.isEmpty()) {
            setCirclesFromJson(damages);
        }
    }

    /**
     * Converts the dp constants to pixels, with 0.5 added before truncation so values round to
     * nearest; at density 1.5 minRadius is 16*1.5+0.5=24.5, giving 24.
     */
    public void initializeDefaultValuesInPixels(float density) {
        this.density = density;
        strokeWidth = (int) (STROKE_WIDTH * density + 0.5f);
        movementHandleRadius = (int) (MOVEMENT_HANDLE_RADIUS * density + 0.5f);
        resizeHandleSize = (int) (RESIZE_HANDLE_SIZE * density + 0.5f);
        minRadius = (int) (MIN_RADIUS * density + 0.5f);
        defaultRadius = (int) (DEFAULT_RADIUS * density + 0.5f);
        maxRadius = (int) (MAX_RADIUS * density + 0.5f);
        labelPadding = strokeWidth;
        labelTextSize = (int) (LABEL_TEXT_SIZE * density + 0.5f);
    }

    public List<DamageCircle> getCircles() {
        // The empty list returned when circles is null is not stored, so adding to it changes
        // nothing.
        return circles == null ? new ArrayList<>() : circles;
    }

    public void addCircle(DamageCircle circle) {
        circles.add(circle);
    }

    /**
     * Matches by equals: the first equal circle is replaced in place, and a circle with no match
     * is appended.
     */
    public void updateCircle(DamageCircle circle) {
        for (int i = 0; i < circles.size(); i++) {
            if (circles.get(i).equals(circle)) {
                circles.set(i, circle);
                return;
            }
        }
        circles.add(circle);
    }

    /**
     * Returns the first circle in list order whose hit area contains the point, so overlapping
     * circles resolve to the earliest one.
     */
    public DamageCircle getCircle(float x, float y) {
        for (DamageCircle circle : circles) {
            if (contains(x, y, circle)) {
                return circle;
            }
        }
        return null;
    }

    public boolean deleteCircle(float x, float y) {
        for (DamageCircle circle : circles) {
            if (contains(x, y, circle)) {
                // Returning straight after the removal means the loop never advances past the
                // changed list.
                circles.remove(circle);
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only the first circle found in edit mode.
     */
    public boolean deleteCircle() {
        for (DamageCircle circle : circles) {
            if (circle.editMode) {
                circles.remove(circle);
                return true;
            }
        }
        return false;
    }

    public void setCirclesFromJson(String damagesJson) {
        try {
            damagesByPhoto.put(photoId, jsonAdapter.fromJson(damagesJson));
            circles = damagesByPhoto.get(photoId);
        } catch (IOException e) {
            Log.e("RectangleManager", "init", e);
            // Damages that do not parse leave the photo with no circles, not with no list.
            damagesByPhoto.put(photoId, new ArrayList<DamageCircle>());
            circles = damagesByPhoto.get(photoId);
        }
    }

    public String getJsonCircles() {
        return jsonAdapter.toJson(damagesByPhoto.get(photoId));
    }

    /**
     * Reads the cache for any photo number without changing photoId, and a photo with no entry
     * yields an empty JSON array.
     */
    public String getJsonCircles(int position) {
        List<DamageCircle> list = damagesByPhoto.get(position);
        if (list == null) {
            return "[]";
        }
        return jsonAdapter.toJson(list);
    }

    public List<DamageCircle> getDamagesFromJson(String damagesJson) {
        try {
            return jsonAdapter.fromJson(damagesJson);
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    public void exitEditMode() {
        for (DamageCircle circle : circles) {
            circle.editMode = false;
        }
    }

    public void exitEditModeForOtherCircles(DamageCircle homeCircle) {
        for (DamageCircle circle : circles) {
            circle.editMode = circle.equals(homeCircle);
        }
    }

    /**
     * Fractions come from imageBounds: with 800x600 bounds, a tap at (400,300) and defaultRadius
     * 48 give dx 0.5, dy 0.5 and dr 0.06; the radius is always relative to width.
     */
    public DamageCircle createDefaultDamage(float x, float y) {
        DamageCircle circle = new DamageCircle(x / imageBounds.width(), y / imageBounds.height(), defaultRadius / imageBounds.width(), damageTypes.get(0));
        circle.editMode = true;
        return circle;
    }

    /**
     * Zero radius, not in edit mode and not added to the list.
     */
    public DamageCircle createTempDamage(float x, float y) {
        return new DamageCircle(x / imageBounds.width(), y / imageBounds.height(), 0.0f, damageTypes.get(0));
    }

    public DamageCircle createExistingDamage(ExistingDamage damage) {
        // Coordinates are divided by the damage's own original photo size, so they become
        // fractions independent of the current view; a null type becomes id 0.
        DamageCircle circle = new DamageCircle(damage.x / damage.originalWidth, damage.y / damage.originalHeight, damage.r / damage.originalWidth);
        circle.typeId = damage.type == null ? 0 : damage.type.intValue();
        circle.type = damageTypes.get(circle.typeId);
        circle.comment = damage.comment;
        return circle;
    }

    /**
     * Clamps the distance from the centre to the pixel radius range: with min 32 and max 144, a
     * distance of 20 gives 32 and 200 gives 144.
     */
    public float getMinMaxRadius(float x, float y, DamageCircle circle) {
        float radius = calculateRadius(x, y, circle);
        return radius <= minRadius ? minRadius : maxRadius <= radius ? maxRadius : radius;
    }

    public float getCx(DamageCircle circle) {
        return circle.dx * imageBounds.width();
    }

    public float getCy(DamageCircle circle) {
        return circle.dy * imageBounds.height();
    }

    public float getRadius(DamageCircle circle) {
        return circle.dr * imageBounds.width();
    }

    /**
     * Adds twice the stroke width of slack beyond the radius: with radius 48 and stroke 8, points
     * up to 64 px from the centre hit.
     */
    public boolean contains(float x, float y, DamageCircle circle) {
        return getRadius(circle) + 2 * strokeWidth >= calculateRadius(x, y, circle);
    }

    public void updateRadius(float x, float y, DamageCircle circle) {
        circle.dr = getMinMaxRadius(x, y, circle) / imageBounds.width();
    }

    public void updateCentre(float x, float y, DamageCircle circle) {
        circle.dx = x / imageBounds.width();
        circle.dy = y / imageBounds.height();
    }

    public float calculateRadius(float x, float y, DamageCircle circle) {
        return (float) Math.sqrt(Math.pow(getCx(circle) - x, 2) + Math.pow(getCy(circle) - y, 2));
    }

    /**
     * Strictly inside the disc shrunk by resizeHandleSize; with radius 48 and handle 20 that is
     * distances below 28.
     */
    public boolean containsMovementHandle(float x, float y, DamageCircle circle) {
        float radius = getRadius(circle) - resizeHandleSize;
        return radius > calculateRadius(x, y, circle);
    }

    /**
     * A ring of width 2*resizeHandleSize around the edge; with radius 48 and handle 20 it covers
     * 28 to 68, so it starts where the movement area ends.
     */
    public boolean containsResizeHandle(float x, float y, DamageCircle circle) {
        float calculatedRadius = calculateRadius(x, y, circle);
        float radius = getRadius(circle);
        return radius - resizeHandleSize <= calculatedRadius && calculatedRadius <= radius + resizeHandleSize;
    }

    public DamageCircle containsDamageLabel(float x, float y) {
        for (DamageCircle circle : circles) {
            if (containsDamageLabel(x, y, circle)) {
                return circle;
            }
        }
        return null;
    }

    /**
     * labelRect is read as already set, in the same screen pixels as the touch point.
     */
    public boolean containsDamageLabel(float x, float y, DamageCircle c) {
        return c.labelRect.contains(x, y);
    }

    public boolean isInEditMode() {
        for (DamageCircle circle : circles) {
            if (circle.editMode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rounds the fractions to whole pixels of the original photo, with the radius scaled by width:
     * dx 0.25 with ORIGINAL_WIDTH 4000 gives x 1000. Each circle also records its photo number and
     * size for the reverse conversion.
     */
    public void setupCirclesForDamageApi() {
        for (DamageCircle circle : circles) {
            circle.damageType = circle.typeId;
            circle.damageComment = circle.comment;
            circle.x = (int) (circle.dx * ORIGINAL_WIDTH + 0.5f);
            circle.y = (int) (circle.dy * ORIGINAL_HEIGHT + 0.5f);
            circle.r = (int) (circle.dr * ORIGINAL_WIDTH + 0.5f);
            circle.position = photoId;
            circle.photoWidth = ORIGINAL_WIDTH;
            circle.photoHeight = ORIGINAL_HEIGHT;
        }
        damagesByPhoto.put(photoId, circles);
    }

    /**
     * Reverses the API fields into local ones, dividing by the size stored on each circle rather
     * than by ORIGINAL_WIDTH and ORIGINAL_HEIGHT; the float multiplication keeps the division from
     * truncating.
     */
    public void setupCirclesForLocal() {
        if (circles == null) {
            return;
        }
        for (DamageCircle circle : circles) {
            circle.typeId = circle.damageType;
            circle.type = damageTypes.get(circle.typeId);
            circle.comment = circle.damageComment;
            circle.dx = circle.x * 1.0f / circle.photoWidth;
            circle.dy = circle.y * 1.0f / circle.photoHeight;
            circle.dr = circle.r * 1.0f / circle.photoWidth;
        }
        damagesByPhoto.put(photoId, circles);
    }

    /**
     * Removes the cache entry for the given number but clears whichever list is current, which
     * also empties the cached list for photoId since they share one object.
     */
    public void clearDamagesForPhotoAfterRetake(int photoNumber) {
        damagesByPhoto.remove(photoNumber);
        circles.clear();
    }
}
