package org.hr.verc.pictureset;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.hr.damageid.R;

/**
 * Lists the required positions that still have no photo; OK only dismisses.
 */
public class RequiredPhotosDialog extends DialogFragment {
    private static final String MISSING_LIST_ARG = "missing_list";

    /**
     * @param missingList one " - label" line per missing position, as PictureSet builds it
     */
    public static RequiredPhotosDialog newInstance(String missingList) {
        Bundle args = new Bundle();
        args.putString(MISSING_LIST_ARG, missingList);

        RequiredPhotosDialog dialog = new RequiredPhotosDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.pictureset_required_photos_missing)
                .setMessage(requireArguments().getString(MISSING_LIST_ARG))
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
