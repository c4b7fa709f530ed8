/*
 * Shows a dialog that explains location use. The positive button only dismisses the dialog, while
 * the negative button opens the system location-source settings screen, where the user can turn
 * location on.
 */
package org.hr.verc.location;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.hr.damageid.R;

public class LocationDialog extends DialogFragment {
    public static final String TAG = "LocationDialog";

    public static LocationDialog newInstance(){
        return new LocationDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder uses the fragment's context, so the dialog can only be created once the
        // fragment is attached. Passing a null listener to the positive button makes it simply
        // close the dialog.
        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.location_title)
                .setMessage(R.string.location_message)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.location_app_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Go to settings.
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .create();
    }
}
