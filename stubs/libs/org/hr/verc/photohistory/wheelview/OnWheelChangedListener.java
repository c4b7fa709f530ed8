/*
 * Stand-in for a wheel picker's OnWheelChangedListener (outside code not served by any registry):
 * written from the callers, told each time the wheel's current item changes.
 */
package org.hr.verc.photohistory.wheelview;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
