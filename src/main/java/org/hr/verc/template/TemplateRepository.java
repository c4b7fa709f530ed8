/*
 * Supplies the template list from the web API and keeps the selected template in memory and in
 * TemplatePreferences, through a single lazily created instance. getTemplates makes a blocking
 * Retrofit call, so it must run off the main thread. When the call fails or returns no body, it
 * falls back to a one-item list holding the stored template. saveTemplate fills in built-in photo
 * positions for legacy templates before storing. getTemplate loads the stored template once and
 * then serves it from memory.
 */
package org.hr.verc.template;

import android.util.Log;

import androidx.collection.SparseArrayCompat;

import java.util.ArrayList;
import java.util.List;

import org.hr.model.PhotoPositions;
import org.hr.webapi.WebApi;

import retrofit2.Call;
import retrofit2.Response;

public class TemplateRepository {
    private static TemplateRepository instance;

    /**
     * Only the web API and preferences given on the first call are used; later arguments are
     * ignored.
     */
    public static TemplateRepository getInstance(WebApi webApi, TemplatePreferences templatePreferences) {
        if (instance == null) {
            instance = new TemplateRepository(webApi, templatePreferences);
        }

        return instance;
    }

    private final WebApi webApi;
    private final TemplatePreferences templatePreferences;
    /**
     * In-memory copy of the selected template; null until saveTemplate or getTemplate sets it.
     */
    private Template template;

    private TemplateRepository(WebApi webApi, TemplatePreferences templatePreferences) {
        this.webApi = webApi;
        this.templatePreferences = templatePreferences;
    }

    public List<Template> getTemplates() {
        // The fallback list is built first, so preferences are read even when the network call
        // later succeeds.
        List<Template> templates = new ArrayList<Template>() {{
            add(templatePreferences.getTemplateModel().toTemplate());
        }};

        try {
            Call<List<TemplateModel>> call = webApi.getTemplates();
            // execute blocks the calling thread. Network errors and runtime failures are all
            // caught below, logged, and leave the fallback in place.
            Response<List<TemplateModel>> response = call.execute();
            List<TemplateModel> body = response.body();

            // Retrofit gives a null body for an unsuccessful response, which keeps the fallback. A
            // successful empty list replaces it with an empty list.
            if (body != null) {
                templates = TemplateModel.toTemplates(body);
            }
        } catch (Throwable throwable) {
            Log.e("TemplateRepository", "getTemplates", throwable);
        }

        return templates;
    }

    /**
     * The cache is updated first, so getTemplate returns this template even before the
     * asynchronous preference write finishes.
     */
    public void saveTemplate(Template template, int menuPosition) {
        this.template = template;

        if (template.isLegacy) {
            // This adds the built-in positions to the template's own positions array. putIfAbsent
            // keeps any position already present and only fills the missing ones.
            addDefaultPositions(template.positions, template.id);
        }

        // The stored copy goes through TemplateModel, so custom slots come back with id 1 and the
        // template's own name and id.
        templatePreferences.setTemplateModel(TemplateModel.fromTemplate(template), menuPosition);
    }

    public Template getTemplate() {
        if (template == null) {
            template = templatePreferences.getTemplateModel().toTemplate();
        }

        return template;
    }

    public int getTemplateMenuPosition() {
        return templatePreferences.getMenuPosition();
    }

    /**
     * Builds a legacy template for the given version id with only the built-in positions, marked
     * not default, and saves it with no menu position.
     */
    public void saveDefaultTemplate(int templateId) {
        SparseArrayCompat<TemplatePosition> templatePositions = new SparseArrayCompat<>();
        addDefaultPositions(templatePositions, templateId);

        Template template = new Template(
                templateId,
                "Damage Inspection - " + templateId,
                templatePositions,
                true,
                false
        );

        // saveTemplate adds the default positions again because the template is legacy;
        // putIfAbsent makes that second pass change nothing.
        saveTemplate(template, TemplatePreferences.NOT_SET);
    }

    /**
     * The limited version gets five slots ordered 0 to 4, and the full version gets seven ordered
     * 0 to 6 with front and rear added. Any other id adds nothing. Each slot is optional, not
     * custom, and has empty URLs, and positions already present are left as they are.
     */
    private void addDefaultPositions(SparseArrayCompat<TemplatePosition> templatePositions, int templateId) {
        if (templateId == PhotoPositions.PHOTO_VERSION_LIMITED) {
            templatePositions.putIfAbsent(PhotoPositions.DASHBOARD.photoId, new TemplatePosition(PhotoPositions.DASHBOARD.photoId, 0, PhotoPositions.DASHBOARD.shortName, false, "", "", "", false));
            templatePositions.putIfAbsent(PhotoPositions.PASS_FRONT.photoId, new TemplatePosition(PhotoPositions.PASS_FRONT.photoId, 1, PhotoPositions.PASS_FRONT.shortName, false, "", "", "", false));
            templatePositions.putIfAbsent(PhotoPositions.PASS_REAR.photoId, new TemplatePosition(PhotoPositions.PASS_REAR.photoId, 2, PhotoPositions.PASS_REAR.shortName, false, "", "", "", false));
            templatePositions.putIfAbsent(PhotoPositions.DRIVER_REAR.photoId, new TemplatePosition(PhotoPositions.DRIVER_REAR.photoId, 3, PhotoPositions.DRIVER_REAR.shortName, false, "", "", "", false));
            templatePositions.putIfAbsent(PhotoPositions.DRIVER_FRONT.photoId, new TemplatePosition(PhotoPositions.DRIVER_FRONT.photoId, 4, PhotoPositions.DRIVER_FRONT.shortName, false, "", "", "", false));
        } else if (templateId == PhotoPositions.PHOTO_VERSION_FULL) {
            templatePositions.putIfAbsent(PhotoPositions.DASHBOARD.photoId, new TemplatePosition(PhotoPositions.DASHBOARD.photoId, 0, PhotoPositions.DASHBOARD.shortName, false, "", "", "", false));
            templatePositions.putIfAbsent(PhotoPositions.FRONT.photoId, new TemplatePosition(PhotoPositions.FRONT.photoId, 1, PhotoPositions.FRONT.shortName, false, "", "", "", false));
            templatePositions.putIfAbsent(PhotoPositions.PASS_FRONT.photoId, new TemplatePosition(PhotoPositions.PASS_FRONT.photoId, 2, PhotoPositions.PASS_FRONT.shortName, false, "", "", "", false));
            templatePositions.putIfAbsent(PhotoPositions.PASS_REAR.photoId, new TemplatePosition(PhotoPositions.PASS_REAR.photoId, 3, PhotoPositions.PASS_REAR.shortName, false, "", "", "", false));
            templatePositions.putIfAbsent(PhotoPositions.REAR.photoId, new TemplatePosition(PhotoPositions.REAR.photoId, 4, PhotoPositions.REAR.shortName, false, "", "", "", false));
            templatePositions.putIfAbsent(PhotoPositions.DRIVER_REAR.photoId, new TemplatePosition(PhotoPositions.DRIVER_REAR.photoId, 5, PhotoPositions.DRIVER_REAR.shortName, false, "", "", "", false));
            templatePositions.putIfAbsent(PhotoPositions.DRIVER_FRONT.photoId, new TemplatePosition(PhotoPositions.DRIVER_FRONT.photoId, 6, PhotoPositions.DRIVER_FRONT.shortName, false, "", "", "", false));
        }
    }
}
