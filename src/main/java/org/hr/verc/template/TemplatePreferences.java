/*
 * Stores the chosen template as Moshi JSON, plus the spinner menu position, in private shared
 * preferences named "template_preferences". Access goes through a single lazily created instance.
 * Reads fall back to the no-argument TemplateModel when nothing is stored or the JSON cannot be
 * parsed. A missing menu position reads as NOT_SET.
 */
package org.hr.verc.template;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;

public class TemplatePreferences {
    private static TemplatePreferences instance;

    /**
     * The context passed on the first call opens the preferences; contexts passed on later calls
     * are ignored.
     */
    public static TemplatePreferences getInstance(Context context) {
        if (instance == null) {
            instance = new TemplatePreferences(context);
        }

        return instance;
    }

    public static final String PREFERENCE_NAME = "template_preferences";
    public static final String TEMPLATE = "template_template";
    public static final String MENU_POSITION = "template_menu_position";

    private final SharedPreferences sharedPreferences;

    /**
     * Marks a menu position that was never chosen, as saved by saveDefaultTemplate.
     */
    public static final int NOT_SET = -1;

    private TemplatePreferences(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public void setTemplateModel(TemplateModel templateModel, int menuPosition) {
        Moshi moshi = new Moshi.Builder().build();
        JsonAdapter<TemplateModel> jsonAdapter = moshi.adapter(TemplateModel.class);

        // Both keys are written in one edit; apply commits them in memory at once and to disk in
        // the background.
        sharedPreferences.edit()
                .putString(TEMPLATE, jsonAdapter.toJson(templateModel))
                .putInt(MENU_POSITION, menuPosition)
                .apply();
    }

    public TemplateModel getTemplateModel() {
        Moshi moshi = new Moshi.Builder().build();
        JsonAdapter<TemplateModel> jsonAdapter = moshi.adapter(TemplateModel.class);

        String json = sharedPreferences.getString(TEMPLATE, null);
        TemplateModel templateModel;
        if (json == null) {
            templateModel = new TemplateModel();
        } else {
            try {
                templateModel = jsonAdapter.fromJson(json);
            } catch (IOException e) {
                // Unparsable JSON is logged and replaced by the fallback template, so the caller
                // still gets a usable template.
                templateModel = new TemplateModel();
                Log.e("TemplatePreferences", "getTemplateModel", e);
            }
        }

        return templateModel;
    }

    public int getMenuPosition() {
        return sharedPreferences.getInt(MENU_POSITION, NOT_SET);
    }

    /**
     * Removes both keys, so the next reads return the fallback template and NOT_SET.
     */
    public void clear() {
        sharedPreferences.edit().clear().apply();
    }
}
