/*
 * Parses JSON arrays of damage circles with the Moshi instance shared through WebApiManager,
 * behind a lazily created single instance.
 */
package org.hr.verc;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import org.hr.verc.rectangledemo.DamageCircle;
import org.hr.webapi.WebApiManager;

public class JsonHelper {
    private static JsonHelper ourInstance;
    private final Moshi moshi = WebApiManager.getInstance().getMoshi();

    /**
     * The instance is created on first call and reused afterwards.
     */
    public static JsonHelper getInstance() {
        if (ourInstance == null) {
            ourInstance = new JsonHelper();
        }
        return ourInstance;
    }

    private JsonHelper() {
    }

    public List<DamageCircle> getDamagesFromJson(String json) {
        // Moshi needs a ParameterizedType for List<DamageCircle> to pick the element adapter.
        ParameterizedType typeOfT = Types.newParameterizedType(List.class, DamageCircle.class);
        JsonAdapter<List<DamageCircle>> adapter = moshi.adapter(typeOfT);

        try {
            return adapter.fromJson(json);
        } catch (IOException e) {
            // A read failure gives an empty list rather than an exception.
            return new ArrayList<>();
        }
    }
}
