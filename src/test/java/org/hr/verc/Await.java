package org.hr.verc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.Supplier;

/** Waits, with a time limit, for work the app does on its background threads to reach the main thread. */
public final class Await {

    private Await() { }

    public static <T> T until(Supplier<T> value) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            T t = value.get();
            if (t != null && !Boolean.FALSE.equals(t)) return t;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    public static Intent nextStartedActivity(Activity activity) {
        return until(() -> shadowOf(activity).getNextStartedActivity());
    }
}
