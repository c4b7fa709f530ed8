/*
 * Broadcast receiver whose onReceive is empty, so every delivered intent is ignored.
 */
package org.hr.verc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BatteryLow extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
