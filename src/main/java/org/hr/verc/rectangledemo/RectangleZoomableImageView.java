/*
 * Overlays circular damage markers on a zoomable, pannable image and lets the user draw, select,
 * move and resize them by touch. Touches are turned from view pixels into image-relative
 * coordinates with the inverse of the current zoom transform, and circle centres are mapped back
 * the same way when drawing. The circles and their edit flags live in the RectangleManager, which
 * this view and its tap listener both query. onTouchEvent routes each single-finger event by the
 * current mode, and the handlers switch that mode as a gesture begins and ends. The coordinate
 * fields are valid only after onLayout and onTransformChanged have run.
 */
package org.hr.verc.rectangledemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.hr.damageid.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

import org.hr.libs.facebookFrescoSamples.ZoomableController;
import org.hr.libs.facebookFrescoSamples.ZoomableDraweeView;
import org.hr.verc.rectangledemo.existingdamage.ExistingDamage;
import org.hr.verc.template.TemplatePosition;

public class RectangleZoomableImageView extends ZoomableDraweeView {
    /**
     * When true, touches go straight to the zoom handling and both tap callbacks return false.
     * init reads this during construction, while it still holds false, so the tap listener is
     * installed regardless.
     */
    public boolean handleOnlyZoomEvents = false;
    public int damageColor = Color.RED;
    /**
     * While this stays yellow, existing-damage labels get black text instead of white.
     */
    public int existingDamageColor = Color.YELLOW;

    private ZoomableController zoomableController;
    private Listener listener;
    private Paint paint;
    /**
     * Holds the user's circles, edit flags and default sizes; it is the instance returned by
     * getInstance, not one built here.
     */
    private RectangleManager rectangleManager;
    /**
     * The circle under the current gesture, shared by the tap listener and the draw and edit
     * handlers.
     */
    private DamageCircle tempCircle;
    /**
     * Last touch point in image-relative coordinates, refilled by calculateRealCoordinates on
     * every handled touch.
     */
    private float[] realCoordinates;
    /**
     * Set while a finger moves in draw or edit mode; onDraw paints tempCircle separately only
     * while it is true.
     */
    private boolean drawing = false;
    private List<ExistingDamage> existingDamages = new ArrayList<>();
    /**
     * One circle per entry of existingDamages, built by the manager in setExistingDamages.
     */
    private List<DamageCircle> existingCircles = new ArrayList<>();
    private boolean showExistingDamages = false;
    private Bitmap maskBitmap = null;
    /**
     * Kept in a field so the Target stays reachable while Picasso loads the mask, since Picasso
     * holds targets only weakly.
     */
    private final Target maskTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // No invalidate here, so the mask shows up on the next redraw.
            maskBitmap = bitmap;
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    // Edit mode
    private Mode mode;

    // Edit icon
    private Bitmap labelBitmap = null;

    // Calculations
    RectF viewBounds = new RectF();
    /**
     * The same object is handed to rectangleManager, so later refills are visible to it without
     * another assignment.
     */
    RectF imageBounds = new RectF();
    /**
     * Screen rectangle of the displayed image under the current zoom; it limits touches and places
     * the mask.
     */
    RectF transformedImageBounds = new RectF();
    /**
     * Scratch centre of the circle being drawn, in view coordinates; calculateCenter must fill it
     * before drawHandles or drawLabel read it.
     */
    float[] center = new float[2];
    /**
     * On-screen radius of the circle being drawn, read by drawHandles and drawLabel.
     */
    float radius = 0;
    RectF resizeHandleRect = new RectF();
    RectF labelTextRect = new RectF();
    RectF labelBitmapRect = new RectF();
    Matrix transformMatrix = new Matrix();
    Matrix invertTransformMatrix = new Matrix();
    /**
     * Offset of the image from the limit bounds; image-relative coordinates are measured from the
     * image's top-left corner.
     */
    float horizontalSpace;
    float verticalSpace;
    /**
     * Current zoom scale; stroke widths, handle sizes, padding and text sizes are multiplied by it
     * so they grow with the image.
     */
    float scaleFactor;
    RectF labelRect;

    private final GestureDetector.SimpleOnGestureListener tapListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Relies on realCoordinates set by onTouchEvent for this gesture. A double tap on a
            // circle is consumed with no action. listener must be set before taps arrive, unless
            // the view only zooms: then taps are not handled here.
            if (handleOnlyZoomEvents) {
                return false;
            }
            // Circles are hit-tested in image coordinates, but labels in view coordinates, because
            // drawLabel stores labelRect in view pixels.
            tempCircle = rectangleManager.getCircle(realCoordinates[0], realCoordinates[1]);
            if (tempCircle != null) {
                return true;
            }
            tempCircle = rectangleManager.containsDamageLabel(e.getX(), e.getY());
            if (tempCircle != null) {
                listener.onDamageLabelClick(tempCircle);
                return true;
            }
            // A double tap on empty image clears edit mode everywhere and passes the view position
            // to the listener, which can feed it to getDefaultCircle.
            rectangleManager.exitEditMode();
            listener.onDoubleTapShowDialog(e.getX(), e.getY());
            invalidate();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (handleOnlyZoomEvents) {
                return false;
            }
            // A single tap on a circle toggles its edit mode, but only in ZOOM mode; in other
            // modes the tap is consumed unchanged.
            tempCircle = rectangleManager.getCircle(realCoordinates[0], realCoordinates[1]);
            if (tempCircle != null) {
                if (mode == Mode.ZOOM) {
                    tempCircle.editMode = !tempCircle.editMode;
                    if (tempCircle.editMode) {
                        // Turning one circle on turns edit mode off on the other circles.
                        rectangleManager.exitEditModeForOtherCircles(tempCircle);
                    }
                    invalidate();
                }
                return true;
            }
            tempCircle = rectangleManager.containsDamageLabel(e.getX(), e.getY());
            if (tempCircle != null) {
                return true;
            }
            // A tap away from every circle and label ends editing and tells the listener.
            rectangleManager.exitEditMode();
            listener.onCircleEditingFinished();
            invalidate();
            return true;
        }
    };

    public RectangleZoomableImageView(Context context) {
        super(context);
        init();
    }

    public RectangleZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RectangleZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public RectangleZoomableImageView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
        init();
    }

    private void init() {
        paint = new Paint();
        zoomableController = getZoomableController();
        rectangleManager = RectangleManager.getInstance();
        // Converts the manager's default sizes with the screen density.
        rectangleManager.initializeDefaultValuesInPixels(getResources().getDisplayMetrics().density);
        realCoordinates = new float[2];
        // Starts in ZOOM, so single-finger touches pan until setMode chooses DRAW.
        mode = Mode.ZOOM;
        labelBitmap = getBitmapFromVectorDrawable();
        if (!handleOnlyZoomEvents) {
            setTapListener(tapListener);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Bounds are refilled here as well as in onTransformChanged, so they are current after a
        // layout change without any zoom.
        getLimitBounds(viewBounds);
        getImageBounds(imageBounds);
        rectangleManager.imageBounds = imageBounds;
    }

    @Override
    protected void onTransformChanged(Matrix transform) {
        // The controller's bounds are updated before the superclass applies the new transform; the
        // fields below are then recomputed from it.
        updateZoomableControllerBounds();
        super.onTransformChanged(transform);
        getImageBounds(imageBounds);
        rectangleManager.imageBounds = imageBounds;
        getLimitBounds(viewBounds);
        transform.mapRect(transformedImageBounds, imageBounds);
        // Example: an image letterboxed 40 px from the limit bounds' left edge gives
        // horizontalSpace 40, which calculateRealCoordinates subtracts and calculateCenter adds
        // back.
        horizontalSpace = imageBounds.left - viewBounds.left;
        verticalSpace = imageBounds.top - viewBounds.top;
        transformMatrix.set(transform);
        // The inverse maps touches back into untransformed view space.
        transformMatrix.invert(invertTransformMatrix);
        scaleFactor = zoomableController.getScaleFactor();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a stroke width of 3 px at zoom 2 becomes 6 px on screen.
        paint.setStrokeWidth(rectangleManager.strokeWidth * scaleFactor);

        // Draw the tab mask if necessary.
        if (maskBitmap != null) {
            // The mask is stretched over the transformed image bounds, so it zooms and pans with
            // the image.
            canvas.drawBitmap(maskBitmap, null, transformedImageBounds, null);
        }

        // Draw existing damages
        if (showExistingDamages) {
            // Later drawing lands on top: mask, then existing damages, then the circle being
            // drawn, then the stored user circles.
            for (DamageCircle circle : existingCircles) {
                drawCircle(canvas, circle, true);
            }
        }

        // Draw the temporary damage
        if (drawing && tempCircle != null) {
            drawCircle(canvas, tempCircle, false);
        }

        // Draw the user added rectangles
        for (DamageCircle r : rectangleManager.getCircles()) {
            drawCircle(canvas, r, false);
        }
    }

    private void drawCircle(Canvas canvas, DamageCircle circle, boolean existing) {
        paint.setStyle(Paint.Style.STROKE);
        if (existing) {
            paint.setColor(existingDamageColor);
        } else {
            paint.setColor(damageColor);
        }

        // Draw the circle
        calculateCenter(circle);
        radius = rectangleManager.getRadius(circle) * scaleFactor;
        canvas.drawCircle(center[0], center[1], radius, paint);

        // If we're in edit mode, draw the handles.
        if (circle.editMode) {
            drawHandles(canvas);
        }

        // Draw the text label
        drawLabel(canvas, circle, existing);
    }

    private void drawHandles(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(damageColor);
        // The filled disc at the centre is the move handle; containsMovementHandle tests touches
        // against it.
        canvas.drawCircle(center[0], center[1], rectangleManager.movementHandleRadius * scaleFactor, paint);
        float size = rectangleManager.resizeHandleSize * scaleFactor;
        // Four squares of side size sit on the circle's left, top, right and bottom points.
        // Example: centre (100,100), radius 50, size 10 gives the left square (45,95)-(55,105).
        resizeHandleRect.set(center[0] - size / 2 - radius, center[1] - size / 2, center[0] + size / 2 - radius, center[1] + size / 2);
        canvas.drawRect(resizeHandleRect, paint);
        resizeHandleRect.set(center[0] - size / 2, center[1] - size / 2 - radius, center[0] + size / 2, center[1] + size / 2 - radius);
        canvas.drawRect(resizeHandleRect, paint);
        resizeHandleRect.set(center[0] - size / 2 + radius, center[1] - size / 2, center[0] + size / 2 + radius, center[1] + size / 2);
        canvas.drawRect(resizeHandleRect, paint);
        resizeHandleRect.set(center[0] - size / 2, center[1] - size / 2 + radius, center[0] + size / 2, center[1] + size / 2 + radius);
        canvas.drawRect(resizeHandleRect, paint);
    }

    private void drawLabel(Canvas canvas, DamageCircle circle, boolean existing) {
        paint.setStyle(Paint.Style.FILL);
        if (existing) {
            paint.setColor(existingDamageColor);
        } else {
            paint.setColor(damageColor);
        }
        paint.setTextSize(rectangleManager.labelTextSize * scaleFactor);
        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);

        // Calculate size of text label
        float tw = paint.measureText(circle.type);
        float th = paint.descent() - paint.ascent();
        // User circles reserve a square as wide as the text height for the edit icon; existing
        // damages get none.
        float crw = existing ? 0 : th; // extra margin for edit icon
        float p = rectangleManager.labelPadding * scaleFactor;
        float s = rectangleManager.resizeHandleSize * scaleFactor;

        // Draw the label rectangle
        labelRect = circle.labelRect;
        // The label sits above the top resize handle. Example: tw 60, th 20, p 4, s 10, centre
        // (100,200), radius 50 give (56,117)-(144,141); the 20 px of crw widen it to 88 px.
        labelRect.set(
                center[0] - tw / 2 - p - crw / 2,
                center[1] - radius - th - s / 2 - p * 2,
                center[0] + tw / 2 + p + crw / 2,
                center[1] - radius - s / 2 - p
        );
        labelBitmapRect.set(
                labelRect.left + p / 2,
                labelRect.top + p / 2,
                labelRect.left + p / 2 + crw,
                labelRect.top + p / 2 + crw
        );
        labelTextRect.set(
                labelRect.left + crw + p,
                labelRect.top + p / 2,
                labelRect.right - p,
                labelRect.bottom - p
        );
        circle.labelRect = labelRect; // store back

        // Draw the label itself
        canvas.drawRect(labelRect, paint);
        // Picks a text colour that contrasts with the label fill.
        if (existing && existingDamageColor == Color.YELLOW) {
            paint.setColor(Color.BLACK);
        } else {
            paint.setColor(Color.WHITE);
        }
        if (labelBitmap != null && !existing) {
            canvas.drawBitmap(labelBitmap, null, labelBitmapRect, paint);
        }
        // Subtracting half of descent plus ascent (ascent is negative) from the centre line
        // centres the text vertically in labelTextRect.
        canvas.drawText(circle.type, labelTextRect.left, labelTextRect.centerY() - paint.descent() / 2 - paint.ascent() / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (handleOnlyZoomEvents) {
            return super.onTouchEvent(event);
        }
        // Check if enabled
        if (!isClickable()) {
            // When not clickable, or when the touch lies outside the displayed image, the event is
            // consumed and dropped. Neither drawing nor zooming starts there; a release there still
            // ends the gesture.
            return true;
        }
        // Check if the touch is limited to the actual image view.
        if (!transformedImageBounds.contains(event.getX(), event.getY()) && event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        // Translate event x and y coordinates into our image view coordinate system
        calculateRealCoordinates(event.getX(), event.getY());
        // Give priority to scaling (and other parental touch/gestures) when necessary
        if (event.getPointerCount() > 1) {
            mode = Mode.ZOOM;
            return super.onTouchEvent(event);
        }
        // Handle touch events
        switch (this.mode) {
            case DRAW:
                return handleDrawEvent(event);
            case MOVE:
            case RESIZE:
                return handleEditEvent(event);
            case ZOOM:
                return handleZoomEvent(event);
        }
        return super.onTouchEvent(event);
    }

    private boolean handleZoomEvent(MotionEvent event) {
        // Only a press decides the mode; every other event here goes on to the zoom handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = realCoordinates[0];
            float y = realCoordinates[1];
            tempCircle = rectangleManager.getCircle(x, y);
            if (tempCircle != null) {
                if (tempCircle.editMode) {
                    // Handles count only on a circle already in edit mode; returning true here
                    // keeps the press from starting a pan, and later events go to handleEditEvent.
                    if (rectangleManager.containsMovementHandle(x, y, tempCircle)) {
                        mode = Mode.MOVE;
                        return true;
                    } else if (rectangleManager.containsResizeHandle(x, y, tempCircle)) {
                        mode = Mode.RESIZE;
                        return true;
                    }
                }
            } else {
                // A press on the label of a circle in edit mode also starts a move, yet the press
                // still reaches the zoom handling below.
                tempCircle = rectangleManager.containsDamageLabel(event.getX(), event.getY());
                if (tempCircle != null && tempCircle.editMode) {
                    mode = Mode.MOVE;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    private boolean handleDrawEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Create new rectangle
                tempCircle = rectangleManager.createTempDamage(realCoordinates[0], realCoordinates[1]);
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                // Both release coordinates must differ from the circle's centre. Example: with
                // centre (100,100) a release at (100,150) fails, the circle is not added and the
                // mode stays DRAW; the next press replaces it.
                if (tempCircle != null && (rectangleManager.getCx(tempCircle) != realCoordinates[0] && rectangleManager.getCy(tempCircle) != realCoordinates[1])) {
                    // Store (len > 0) and go back to ZOOM mode
                    tempCircle.editMode = true;
                    rectangleManager.addCircle(tempCircle);
                    tempCircle = null;
                    mode = Mode.ZOOM;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                drawing = true;
                if (tempCircle != null) {
                    // Draw the rectangle on the fly
                    rectangleManager.updateRadius(realCoordinates[0], realCoordinates[1], tempCircle);
                }
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Reached only while mode is MOVE or RESIZE, usually set by handleZoomEvent at the start of
     * the gesture, so tempCircle is already chosen.
     */
    private boolean handleEditEvent(MotionEvent event) {
        float x = realCoordinates[0];
        float y = realCoordinates[1];
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Select rectangle to be moved or resized
                tempCircle = rectangleManager.getCircle(x, y);
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                // Go back to ZOOM mode
                tempCircle = null;
                // Every release returns to ZOOM, so each move or resize lasts one gesture.
                mode = Mode.ZOOM;
                break;
            case MotionEvent.ACTION_MOVE:
                drawing = true;
                if (tempCircle != null) {
                    if (mode == Mode.MOVE) {
                        // Move the rectangle on the fly
                        rectangleManager.updateCentre(x, y, tempCircle);
                    } else if (mode == Mode.RESIZE) {
                        // Draw the rectangle on the fly
                        rectangleManager.updateRadius(x, y, tempCircle);
                    }
                }
                break;
        }
        invalidate();
        return true;
    }


    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        if (mode == Mode.DRAW) {
            // Entering DRAW clears edit mode on all circles; other modes only store the value.
            rectangleManager.exitEditMode();
            invalidate();
        }
    }

    public void deleteCircle() {
        // Ignored while drawing; which circle is removed is decided by the manager, and the view
        // is redrawn only when it reports a deletion.
        if (mode == Mode.DRAW) {
            return;
        }
        if (rectangleManager.deleteCircle()) {
            invalidate();
        }
    }

    /**
     * Maps a view point into image-relative coordinates: undo the zoom transform, then subtract
     * the image offset. Example: unzoomed, offset 40, a touch at x 240 becomes 200.
     */
    private void calculateRealCoordinates(float x, float y) {
        realCoordinates[0] = x;
        realCoordinates[1] = y;
        invertTransformMatrix.mapPoints(realCoordinates); // transform absolute to relative coordinates
        realCoordinates[0] -= horizontalSpace;
        realCoordinates[1] -= verticalSpace;
    }

    /**
     * Inverse of calculateRealCoordinates: add the image offset back, then apply the zoom
     * transform. Example: unzoomed, offset 40, a centre at 200 is drawn at 240.
     */
    private void calculateCenter(DamageCircle circle) {
        center[0] = rectangleManager.getCx(circle) + horizontalSpace;
        center[1] = rectangleManager.getCy(circle) + verticalSpace;
        transformMatrix.mapPoints(center); // transform relative to absolute coordinates
    }

    private Bitmap getBitmapFromVectorDrawable() {
        Drawable drawable = AppCompatResources.getDrawable(getContext(), R.drawable.ic_create_white_12dp);
        if (drawable == null) {
            return null;
        }
        // Older platforms get a wrapped, mutated copy of the drawable before it is rendered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = (DrawableCompat.wrap(drawable)).mutate();
        }
        // Renders the icon once at its intrinsic size; drawLabel scales it into labelBitmapRect.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            return null;
        }
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public DamageCircle getDefaultCircle(float clickedX, float clickedY) {
        // (0,0) means no position was given, so the view centre is used; example: a 1080 by 1920
        // view gives (540,960).
        if (clickedX == 0f && clickedY == 0f) {
            clickedX = getWidth() / 2f;
            clickedY = getHeight() / 2f;
        }
        calculateRealCoordinates(clickedX, clickedY);
        return rectangleManager.createDefaultDamage(realCoordinates[0], realCoordinates[1]);
    }

    /**
     * Replaces both lists; damages must not be null. There is no redraw here, so new markers
     * appear once showExistingDamages or another event redraws.
     */
    public void setExistingDamages(List<ExistingDamage> damages) {
        existingDamages.clear();
        existingCircles.clear();
        // An empty list leaves showExistingDamages unchanged, but onDraw then has no circles to
        // paint.
        if (damages.isEmpty()) {
            return;
        }
        existingDamages.addAll(damages);
        for (ExistingDamage damage : damages) {
            existingCircles.add(rectangleManager.createExistingDamage(damage));
        }
    }

    public void showExistingDamages(boolean show) {
        // With no existing damages set, the call is ignored and the flag keeps its old value.
        if (existingDamages.isEmpty()) {
            return;
        }
        showExistingDamages = show;
        invalidate();
    }

    public void setMask(TemplatePosition position) {
        // The mask loads asynchronously; a null position or empty URL keeps any mask already
        // loaded.
        if (position != null && !position.maskUrl.isEmpty()) {
            Picasso.with(getContext()).load(position.maskUrl).into(maskTarget);
        }
    }

    /**
     * Callbacks from the tap listener. onDoubleTapShowDialog gets view coordinates of a double tap
     * on empty image, onDamageLabelClick a double-tapped label's circle, and
     * onCircleEditingFinished fires on a single tap away from all circles and labels.
     */
    public interface Listener {
        void onDoubleTapShowDialog(float x, float y);
        void onDamageLabelClick(DamageCircle circle);
        void onCircleEditingFinished();
    }

}
