/*
 * Shows a two-choice dialog with a take-photos text and a view-photos text. A tap on either
 * forwards to the host's Callback and then closes the dialog. The host context is taken as the
 * Callback in onAttach and released in onDetach, so taps only reach it while the fragment is
 * attached.
 */
package org.hr.verc.photohistory;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.hr.damageid.R;

public class PhotoHistoryDialog extends DialogFragment {
    public static final String TAG = PhotoHistoryDialog.class.getSimpleName();

    private Callback callback;

    public static PhotoHistoryDialog newInstance() {
        return new PhotoHistoryDialog();
    }

    /**
     * Implemented by the hosting context; each tap calls one of these methods once, just before
     * the dialog dismisses itself.
     */
    public interface Callback {
        void onTakePhotosClicked();

        void onViewPhotosClicked();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host context does not implement Callback, so
        // the dialog must be shown from such a context.
        callback = (Callback) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater
                .from(getContext())
                .inflate(R.layout.dialog_photo_history, null);

        TextView takePhotosTextView = view.findViewById(R.id.takePhotosTextView);
        TextView viewPhotosTextView = view.findViewById(R.id.viewPhotosTextView);
        takePhotosTextView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                callback.onTakePhotosClicked();
                dismiss();
            }
        });
        viewPhotosTextView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                callback.onViewPhotosClicked();
                dismiss();
            }
        });

        return new AlertDialog.Builder(getContext())
                .setView(view)
                .create();
    }

    @Override
    public void onDetach() {
        callback = null;
        super.onDetach();
    }
}
