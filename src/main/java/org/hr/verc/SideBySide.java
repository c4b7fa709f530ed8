package org.hr.verc;

import android.content.Context;
import android.content.Intent;

/**
 * Opens the side-by-side screen, which is PictureFlipper. It reads the case state that
 * OldCasesActivity writes to "myPref" just before calling start (always from an activity).
 */
public final class SideBySide {

    private SideBySide() {
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, PictureFlipper.class));
    }
}
