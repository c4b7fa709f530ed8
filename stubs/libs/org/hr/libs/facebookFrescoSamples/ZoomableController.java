/*
 * Stand-in for ZoomableController (outside code not served by any registry): written from the
 * callers, the zoom state of a ZoomableDraweeView, kept as a transform matrix in view coordinates.
 */
package org.hr.libs.facebookFrescoSamples;

import android.graphics.Matrix;
import android.graphics.RectF;

public interface ZoomableController {

    interface Listener {
        void onTransformChanged(Matrix transform);
    }

    void setListener(Listener listener);

    /** Bounds of the untransformed image, in view coordinates. */
    void setImageBounds(RectF imageBounds);

    /** Bounds the transformed image is kept within, in view coordinates. */
    void setViewBounds(RectF viewBounds);

    Matrix getTransform();

    float getScaleFactor();

    /** Multiplies the scale by factor, keeping the view point (focusX, focusY) in place. */
    void zoomBy(float factor, float focusX, float focusY);

    void translateBy(float dx, float dy);

    void reset();
}
