package org.hr.verc.rectangledemo;

import android.content.Context;

import com.hr.damageid.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Damage type labels by id; the id is the label's index in the damage_types array (0 is the
 * default type).
 */
public class DamageTypes {
    private DamageTypes() {}

    public static Map<Integer, String> get(Context context) {
        String[] labels = context.getResources().getStringArray(R.array.damage_types);
        Map<Integer, String> damageTypes = new HashMap<>();
        for (int id = 0; id < labels.length; id++) {
            damageTypes.put(id, labels[id]);
        }
        return damageTypes;
    }
}
