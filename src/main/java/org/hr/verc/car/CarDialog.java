/*
 * Shows a dialog where the user picks one vehicle from the cars held by the activity's shared
 * MainViewModel, then reports that choice back to the view model. The list is read once and shown
 * as unit numbers. The checked row index stays in selectedPosition until the positive button maps
 * it back to the same list. The title comes from a string resource id passed in through
 * newInstance.
 */
package org.hr.verc.car;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.List;

import org.hr.verc.ApplicationContext;
import org.hr.verc.MainViewModel;
import org.hr.verc.RepositoryLab;

public class CarDialog extends DialogFragment {
    /**
     * Starts at 0 to match the row preselected in setSingleChoiceItems, so pressing the positive
     * button without touching the list picks the first car.
     */
    private int selectedPosition = 0;

    /**
     * The title id goes into the arguments bundle so it survives the fragment being recreated.
     */
    public static CarDialog newInstance(int messageId) {
        Bundle bundle = new Bundle();
        bundle.putInt("messageId", messageId);

        CarDialog carDialog = new CarDialog();
        carDialog.setArguments(bundle);

        return carDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        int messageId = getArguments().getInt("messageId");

        // Scoped to the activity, so this returns the same MainViewModel instance the activity
        // uses; the factory only matters if none exists yet.
        final MainViewModel mainViewModel = new ViewModelProvider(getActivity(), new MainViewModel.Factory(
                // Template Repository
                RepositoryLab.get(getContext()).getTemplateRepository(),
                // Car Repository
                RepositoryLab.get(getContext()).getCarRepository(),
                // Company Settings Repository
                RepositoryLab.get(getContext()).getCompanySettingsRepository(),
                // Driver Repository
                RepositoryLab.get(getContext()).getDriverRepository(),
                // Executor
                ((ApplicationContext) getContext().getApplicationContext()).executor)).get(MainViewModel.class);

        // A snapshot: cars that reach the LiveData after the dialog is built do not appear in it.
        List<Car> carList = mainViewModel.carsLiveData.getValue();

        if (carList == null) {
            carList = new ArrayList<>();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        final List<Car> cars = carList;

        builder.setTitle(messageId)
                .setNegativeButton("Try again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .setPositiveButton("Identify vehicle", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty list has nothing to index, so null is reported instead.
                        if (cars.isEmpty()) {
                            mainViewModel.onVehicleIdentified(null);
                        } else {
                            mainViewModel.onVehicleIdentified(cars.get(selectedPosition));
                        }
                        dismiss();
                    }
                });

        if (!carList.isEmpty()) {
            builder.setSingleChoiceItems(CarModel.toUnitNumbers(carList), 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selectedPosition = which;
                }
            });
        }

        return builder.create();
    }
}
