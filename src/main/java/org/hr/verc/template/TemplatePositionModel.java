/*
 * Defines the JSON shape of one photo slot and converts it to and from TemplatePosition.
 * toTemplatePositions turns a JSON list into a sparse array keyed by position number.
 * fromTemplatePositions turns such an array back into a list for storage. The URL and custom
 * fields change on the way into app form, and the id is rebuilt from the custom flag on the way
 * back.
 */
package org.hr.verc.template;

import androidx.annotation.Nullable;
import androidx.collection.SparseArrayCompat;

import com.squareup.moshi.Json;

import java.util.ArrayList;
import java.util.List;

public class TemplatePositionModel {
    public TemplatePositionModel(
            Integer id,
            int position,
            int order,
            String label,
            boolean required,
            @Nullable String maskUrl,
            @Nullable String iconUrl,
            @Nullable String sampleUrl
    ) {
        this.id = id;
        this.position = position;
        this.order = order;
        this.label = label;
        this.required = required;
        this.maskUrl = maskUrl;
        this.iconUrl = iconUrl;
        this.sampleUrl = sampleUrl;
    }

    /**
     * Not null if custom
     */
    @Json(name = "id")
    @Nullable
    public Integer id;

    @Json(name = "position")
    public int position;

    @Json(name = "order")
    public int order;

    @Json(name = "label")
    public String label;

    @Json(name = "required")
    public boolean required;

    @Nullable
    @Json(name = "mask_url")
    public String maskUrl;

    @Nullable
    @Json(name = "icon_url")
    public String iconUrl;

    /**
     * Url of sample
     */
    @Nullable
    @Json(name = "sample_image_url")
    public String sampleUrl;

    /**
     * Every URL passes through getCorrectUrl. A slot counts as custom if its position is 7 or more
     * or it has an id: position 3 with no id is not custom, position 8 with no id is custom, and
     * position 3 with id 12 is custom.
     */
    public TemplatePosition toTemplatePosition() {
        return new TemplatePosition(
                position,
                order,
                label,
                required,
                getCorrectUrl(maskUrl),
                getCorrectUrl(iconUrl),
                getCorrectUrl(sampleUrl),
                position >= 7 || id != null
        );
    }

    /**
     * Null becomes an empty string so callers never receive null. An empty or already absolute
     * URL (a position stored back and read again) is kept as it is.
     */
    private String getCorrectUrl(@Nullable String url) {
        if (url == null) {
            return "";
        } else if (url.isEmpty() || url.contains("://")) {
            return url;
        } else {
            // A relative path is prefixed with the fixed host base, so "masks/a.png" becomes that
            // base followed by "masks/a.png".
            return "https://app.inspection.example/" + url;
        }
    }

    /**
     * Custom slots get id 1 and others get null. The server id is not kept, but any non-null id
     * makes toTemplatePosition mark the slot custom again when it is read back.
     */
    private static TemplatePositionModel fromTemplatePosition(TemplatePosition templatePosition) {
        return new TemplatePositionModel(
                templatePosition.isCustom ? 1 : null,
                templatePosition.position,
                templatePosition.order,
                templatePosition.label,
                templatePosition.required,
                templatePosition.maskUrl,
                templatePosition.iconUrl,
                templatePosition.sampleUrl
        );
    }

    /**
     * A null list gives an empty array. Entries are keyed by position number, so when two entries
     * share a position, put keeps the later one.
     */
    public static SparseArrayCompat<TemplatePosition> toTemplatePositions(List<TemplatePositionModel> templatePositions) {
        if (templatePositions == null) {
            return new SparseArrayCompat<>();
        }
        SparseArrayCompat<TemplatePosition> sparseArrayCompat = new SparseArrayCompat<>(templatePositions.size());
        for (TemplatePositionModel templatePosition : templatePositions) {
            sparseArrayCompat.put(templatePosition.position, templatePosition.toTemplatePosition());
        }
        return sparseArrayCompat;
    }

    /**
     * SparseArrayCompat keeps keys sorted, so walking it by index yields the positions in
     * ascending position-number order, not by their order field.
     */
    public static List<TemplatePositionModel> fromTemplatePositions(SparseArrayCompat<TemplatePosition> templatePositions) {
        int size = templatePositions.size();
        List<TemplatePositionModel> templatePositionModels = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {
            templatePositionModels.add(fromTemplatePosition(templatePositions.valueAt(i)));
        }
        return templatePositionModels;
    }
}
