/*
 * Stand-in for a wheel picker's OnWheelScrollListener (outside code not served by any registry):
 * written from the callers, told when the wheel starts scrolling and when it settles on an item.
 */
package org.hr.verc.photohistory.wheelview;

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
