/*
 * Stand-in for a wheel picker's OnWheelClickedListener (outside code not served by any registry):
 * written from the callers, told which item was tapped.
 */
package org.hr.verc.photohistory.wheelview;

public interface OnWheelClickedListener {
    void onItemClicked(WheelView wheel, int itemIndex);
}
