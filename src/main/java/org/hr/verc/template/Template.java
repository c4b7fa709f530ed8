/*
 * Holds one photo template in app form: its id, its name, its photo positions keyed by position
 * number, and its legacy and default flags. toString returns the name, which is what a spinner row
 * shows.
 */
package org.hr.verc.template;

import androidx.annotation.NonNull;
import androidx.collection.SparseArrayCompat;

public class Template {
    public Template(int id, String name, SparseArrayCompat<TemplatePosition> positions, boolean isLegacy, boolean isDefault) {
        this.id = id;
        this.name = name;
        this.positions = positions;
        this.isLegacy = isLegacy;
        this.isDefault = isDefault;
    }

    public int id;
    public String name;
    public SparseArrayCompat<TemplatePosition> positions;
    public boolean isLegacy;
    public boolean isDefault;

    @NonNull
    @Override
    public String toString() {
        return name;
    }
}
