/*
 * Stand-in for ZoomableDraweeView (outside code not served by any registry): written from the
 * callers, a Fresco DraweeView whose image can be zoomed by pinch and double tap and panned by drag.
 * The whole image is fitted into the view (FIT_CENTER); the controller's transform is applied on top.
 */
package org.hr.libs.facebookFrescoSamples;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.core.view.ScrollingView;

import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyInflater;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.DraweeView;

public class ZoomableDraweeView extends DraweeView<GenericDraweeHierarchy> implements ScrollingView {
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final RectF imageRect = new RectF();
    private final RectF limitRect = new RectF();
    private ZoomableController zoomableController;
    private GestureListenerWrapper gestureListener;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    /** Resets the zoom and the bounds whenever a controller delivers its final image. */
    private final BaseControllerListener<Object> imageListener = new BaseControllerListener<Object>() {
        @Override
        public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
            updateZoomableControllerBounds();
            zoomableController.reset();
        }
    };

    public ZoomableDraweeView(Context context) {
        super(context);
        init(null);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public ZoomableDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context);
        setHierarchy(hierarchy);
        init(null);
    }

    private void init(AttributeSet attrs) {
        if (!hasHierarchy()) {
            setHierarchy(GenericDraweeHierarchyInflater.inflateBuilder(getContext(), attrs)
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .build());
        }
        zoomableController = AnimatedZoomableController.newInstance();
        zoomableController.setListener(this::onTransformChanged);
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomableController.zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        // Taps go to the tap listener first; a double tap it does not consume toggles the zoom.
        gestureListener = new GestureListenerWrapper() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                zoomableController.translateBy(-distanceX, -distanceY);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (super.onDoubleTap(e)) {
                    return true;
                }
                float scale = zoomableController.getScaleFactor();
                zoomableController.zoomBy((scale > 1f ? 1f : DOUBLE_TAP_SCALE) / scale, e.getX(), e.getY());
                return true;
            }
        };
        gestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    public ZoomableController getZoomableController() {
        return zoomableController;
    }

    public void setTapListener(GestureDetector.SimpleOnGestureListener tapListener) {
        gestureListener.setListener(tapListener);
    }

    @Override
    public void setController(DraweeController controller) {
        DraweeController oldController = getController();
        if (oldController instanceof AbstractDraweeController) {
            ((AbstractDraweeController) oldController).removeControllerListener(imageListener);
        }
        if (controller instanceof AbstractDraweeController) {
            ((AbstractDraweeController) controller).addControllerListener(imageListener);
        }
        super.setController(controller);
    }

    /** The area the image is fitted into and kept within: the view minus its padding. */
    protected void getLimitBounds(RectF outBounds) {
        outBounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
    }

    /** The untransformed image's bounds in view coordinates. */
    protected void getImageBounds(RectF outBounds) {
        getHierarchy().getActualImageBounds(outBounds);
        outBounds.offset(getPaddingLeft(), getPaddingTop());
    }

    protected void updateZoomableControllerBounds() {
        getImageBounds(imageRect);
        zoomableController.setImageBounds(imageRect);
        getLimitBounds(limitRect);
        zoomableController.setViewBounds(limitRect);
    }

    protected void onTransformChanged(Matrix transform) {
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateZoomableControllerBounds();
        if (changed) {
            onTransformChanged(zoomableController.getTransform());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        canvas.concat(zoomableController.getTransform());
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed or pinching, a parent (e.g. a ViewPager) must not take the drag over.
        if (getParent() != null && (event.getPointerCount() > 1 || zoomableController.getScaleFactor() > 1f)) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    private RectF transformedImageBounds() {
        getImageBounds(imageRect);
        zoomableController.getTransform().mapRect(imageRect);
        return imageRect;
    }

    // Scroll values describe the transformed image against the limit bounds. A negative offset means
    // the image leaves empty space before it on that axis.
    @Override
    public int computeHorizontalScrollRange() {
        return (int) transformedImageBounds().width();
    }

    @Override
    public int computeHorizontalScrollOffset() {
        getLimitBounds(limitRect);
        return (int) (limitRect.left - transformedImageBounds().left);
    }

    @Override
    public int computeHorizontalScrollExtent() {
        getLimitBounds(limitRect);
        return (int) limitRect.width();
    }

    @Override
    public int computeVerticalScrollRange() {
        return (int) transformedImageBounds().height();
    }

    @Override
    public int computeVerticalScrollOffset() {
        getLimitBounds(limitRect);
        return (int) (limitRect.top - transformedImageBounds().top);
    }

    @Override
    public int computeVerticalScrollExtent() {
        getLimitBounds(limitRect);
        return (int) limitRect.height();
    }
}
