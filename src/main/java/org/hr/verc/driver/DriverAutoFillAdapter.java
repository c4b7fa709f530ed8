/*
 * Backs an autocomplete drop-down of drivers. The adapter's own item list holds what is shown,
 * while allDrivers keeps the full set that the filter searches. setData replaces both lists. Typed
 * text runs DriverFilter, which builds the matches on a worker thread and swaps them into the
 * visible list on the UI thread.
 */
package org.hr.verc.driver;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public class DriverAutoFillAdapter extends ArrayAdapter<Driver> {
    /**
     * Needed because the visible list shrinks to the current matches, so only this full copy can
     * widen the results again when the text changes.
     */
    private final List<Driver> allDrivers;

    private final DriverFilter driverFilter;

    public DriverAutoFillAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1, new ArrayList<Driver>());
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        allDrivers = new ArrayList<>();
        driverFilter = new DriverFilter();
    }

    @Override
    public Filter getFilter() {
        return driverFilter;
    }

    public void setData(List<Driver> drivers) {
        clear();
        addAll(drivers);

        notifyDataSetChanged();

        // Held while the filter's worker thread reads the list.
        synchronized (allDrivers) {
            allDrivers.clear();
            allDrivers.addAll(drivers);
        }
    }

    private class DriverFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults results = new FilterResults();

            ArrayList<Driver> driversToShow = new ArrayList<>();
            synchronized (allDrivers) {
                // A null constraint shows every driver. Otherwise matching is a case-sensitive
                // substring test, so "an" matches "Dana" but not "Anders", and an empty string
                // matches all.
                if (charSequence != null) {
                    for (Driver driver: allDrivers){
                        if (driver.name.contains(charSequence)) {
                            driversToShow.add(driver);
                        }
                    }
                } else {
                    driversToShow.addAll(allDrivers);
                }
            }

            results.values = driversToShow;
            results.count = driversToShow.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            clear();
            ArrayList<Driver> driversToShow = (ArrayList<Driver>) filterResults.values;
            addAll(driversToShow);
            // An empty result invalidates the data set instead of only signalling a change.
            if (filterResults.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
