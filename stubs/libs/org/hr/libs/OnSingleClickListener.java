/*
 * Stand-in for OnSingleClickListener (outside code not served by any registry): written from the
 * callers, a click listener that drops repeated taps within one second.
 */
package org.hr.libs;

import android.os.SystemClock;
import android.view.View;

public abstract class OnSingleClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL_MS = 1000;

    private long lastClickTime = -MIN_CLICK_INTERVAL_MS;

    public abstract void onSingleClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_CLICK_INTERVAL_MS) {
            return;
        }
        lastClickTime = now;
        onSingleClick(v);
    }
}
