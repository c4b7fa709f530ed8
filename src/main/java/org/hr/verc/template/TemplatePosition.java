/*
 * Holds one photo slot in app form: position number, display order, label, required flag, mask,
 * icon and sample URLs, and whether the slot is custom. Instances come from TemplatePositionModel
 * or from the built-in defaults, which use empty URLs.
 */
package org.hr.verc.template;

import androidx.annotation.Nullable;

public class TemplatePosition {
    public TemplatePosition(int position, int order, String label, boolean required, String maskUrl, String iconUrl, String sampleUrl, boolean isCustom) {
        this.position = position;
        this.order = order;
        this.label = label;
        this.required = required;
        this.maskUrl = maskUrl;
        this.iconUrl = iconUrl;
        this.sampleUrl = sampleUrl;
        this.isCustom = isCustom;
    }

    public int position;
    public int order;
    public String label;
    public boolean required;
    /**
     * Url of mask
     */
    @Nullable
    public String maskUrl;
    /**
     * Url of icon
     */
    @Nullable
    public String iconUrl;
    /**
     * Url of sample
     */
    @Nullable
    public String sampleUrl;
    /**
     * Set by TemplatePositionModel when the position number is 7 or more or the JSON id is
     * present.
     */
    public boolean isCustom;
}
