/*
 * Stand-in for a wheel picker's AbstractWheelAdapter (outside code not served by any registry):
 * written from the callers, supplies the item views of a WheelView.
 */
package org.hr.verc.photohistory.wheelview;

import android.view.View;
import android.view.ViewGroup;

public abstract class AbstractWheelAdapter {
    /** Set by the WheelView showing this adapter. */
    Runnable dataChangedListener;

    public abstract int getItemsCount();

    /** Returns the view for item index, reusing cachedView when it is not null. */
    public abstract View getItem(int index, View cachedView, ViewGroup parent);

    protected void notifyDataChangedEvent() {
        if (dataChangedListener != null) {
            dataChangedListener.run();
        }
    }
}
