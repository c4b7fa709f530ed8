/*
 * Defines the JSON shape of a template that Moshi reads and writes through the @Json names, and
 * converts it to and from Template. toTemplate marks a template as legacy when its id equals
 * either PhotoPositions version constant. The no-argument constructor builds a fallback template
 * with the limited version id, an empty position list and the default flag set.
 */
package org.hr.verc.template;

import androidx.annotation.Nullable;

import com.squareup.moshi.Json;

import java.util.ArrayList;
import java.util.List;

import org.hr.model.PhotoPositions;

public class TemplateModel {
    public TemplateModel(int id, String name, List<TemplatePositionModel> positions, boolean isDefault) {
        this.id = id;
        this.name = name;
        this.positions = positions;
        this.isDefault = isDefault;
    }

    /**
     * legacy
     */
    public TemplateModel() {
        // The name is built from the id, so it reads "Damage Inspection - " followed by the
        // limited version number.
        id = PhotoPositions.PHOTO_VERSION_LIMITED;
        name = "Damage Inspection - " + id;
        positions = new ArrayList<>();
        isDefault = true;
    }

    @Json(name = "id")
    public int id;

    @Json(name = "name")
    public String name;

    @Json(name = "positions")
    @Nullable
    public List<TemplatePositionModel> positions;

    @Json(name = "default_template")
    public boolean isDefault;

    public Template toTemplate() {
        // Null positions become an empty sparse array through toTemplatePositions.
        return new Template(id, name, TemplatePositionModel.toTemplatePositions(positions), id == PhotoPositions.PHOTO_VERSION_LIMITED || id == PhotoPositions.PHOTO_VERSION_FULL, isDefault);
    }

    public static TemplateModel fromTemplate(Template template) {
        return new TemplateModel(
                template.id,
                template.name,
                TemplatePositionModel.fromTemplatePositions(template.positions),
                template.isDefault
        );
    }

    /**
     * Converts each model in list order. Templates whose ids match a version constant come out
     * marked legacy.
     */
    public static List<Template> toTemplates(List<TemplateModel> templateModels){
        List<Template> templates = new ArrayList<>();

        for (TemplateModel templateModel: templateModels) {
            templates.add(templateModel.toTemplate());
        }

        return templates;
    }
}
