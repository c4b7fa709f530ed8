/*
 * Shows templates in a spinner with the platform's simple item and dropdown layouts, using each
 * template's toString, which is its name, as the row text. setData replaces the contents of the
 * list the adapter was built on and then refreshes the views.
 */
package org.hr.verc.template;

import android.content.Context;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;

import java.util.List;

public class TemplateSpinnerAdapter extends ArrayAdapter<Template> {
    private final List<Template> items;

    public TemplateSpinnerAdapter(@NonNull Context context, List<Template> items) {
        super(context, android.R.layout.simple_spinner_item, items);
        this.items = items;

        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }


    /**
     * The new items are copied into the list the adapter was constructed with, so any outside
     * holder of that list sees the change too.
     */
    public void setData(List<Template> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }
}
