/*
 * Stand-in for GestureListenerWrapper (outside code not served by any registry): written from the
 * callers, a gesture listener that passes the taps a ZoomableDraweeView reports on to another
 * listener.
 */
package org.hr.libs.facebookFrescoSamples;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureListenerWrapper extends GestureDetector.SimpleOnGestureListener {
    private GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener();

    public void setListener(GestureDetector.SimpleOnGestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return listener.onSingleTapConfirmed(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return listener.onDoubleTap(e);
    }
}
