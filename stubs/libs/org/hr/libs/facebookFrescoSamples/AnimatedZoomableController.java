/*
 * Stand-in for AnimatedZoomableController (outside code not served by any registry): written from
 * the callers, a Matrix-based zoom controller. Changes are applied at once, without animation.
 */
package org.hr.libs.facebookFrescoSamples;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

public class AnimatedZoomableController implements ZoomableController {
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 5f;

    private final Matrix transform = new Matrix();
    private final RectF imageBounds = new RectF();
    private final RectF viewBounds = new RectF();
    private final RectF transformedBounds = new RectF();
    private final float[] values = new float[9];
    private Listener listener;

    public static AnimatedZoomableController newInstance() {
        return new AnimatedZoomableController();
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setImageBounds(RectF imageBounds) {
        this.imageBounds.set(imageBounds);
    }

    @Override
    public void setViewBounds(RectF viewBounds) {
        this.viewBounds.set(viewBounds);
    }

    @Override
    public Matrix getTransform() {
        return transform;
    }

    @Override
    public float getScaleFactor() {
        transform.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Override
    public void zoomBy(float factor, float focusX, float focusY) {
        float scale = getScaleFactor();
        float change = clampScale(scale * factor) / scale;
        transform.postScale(change, change, focusX, focusY);
        limitAndNotify();
    }

    @Override
    public void translateBy(float dx, float dy) {
        transform.postTranslate(dx, dy);
        limitAndNotify();
    }

    @Override
    public void reset() {
        transform.reset();
        notifyChanged();
    }

    /**
     * Zooms to scale so that imagePoint (relative to the image, 0..1 on each axis) lands on
     * viewPoint (view coordinates), as far as the limits allow.
     */
    public void zoomToPoint(float scale, PointF imagePoint, PointF viewPoint) {
        scale = clampScale(scale);
        float x = imageBounds.left + imagePoint.x * imageBounds.width();
        float y = imageBounds.top + imagePoint.y * imageBounds.height();
        transform.setScale(scale, scale);
        transform.postTranslate(viewPoint.x - x * scale, viewPoint.y - y * scale);
        limitAndNotify();
    }

    /** Maps a point relative to the image (0..1 on each axis) to view coordinates. */
    public PointF mapImageToView(PointF imagePoint) {
        float[] point = {
                imageBounds.left + imagePoint.x * imageBounds.width(),
                imageBounds.top + imagePoint.y * imageBounds.height()
        };
        transform.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    private static float clampScale(float scale) {
        return Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
    }

    /** Keeps the image covering the view where it is larger, and centred where it is smaller. */
    private void limitAndNotify() {
        transform.mapRect(transformedBounds, imageBounds);
        transform.postTranslate(
                limitOffset(transformedBounds.left, transformedBounds.right, viewBounds.left, viewBounds.right),
                limitOffset(transformedBounds.top, transformedBounds.bottom, viewBounds.top, viewBounds.bottom));
        notifyChanged();
    }

    private static float limitOffset(float start, float end, float limitStart, float limitEnd) {
        if (end - start <= limitEnd - limitStart) {
            return (limitStart + limitEnd - start - end) / 2;
        }
        if (start > limitStart) {
            return limitStart - start;
        }
        if (end < limitEnd) {
            return limitEnd - end;
        }
        return 0;
    }

    private void notifyChanged() {
        if (listener != null) {
            listener.onTransformChanged(transform);
        }
    }
}
