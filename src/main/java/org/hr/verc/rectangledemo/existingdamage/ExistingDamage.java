package org.hr.verc.rectangledemo.existingdamage;

import com.squareup.moshi.Json;

/**
 * A damage already recorded on the server for a car. x, y and r are pixels of a photo of
 * originalWidth x originalHeight; type is the damage type id (null for the default type).
 */
public class ExistingDamage {
    @Json(name = "caseId")          public int caseId;
    @Json(name = "before")          public int before;
    @Json(name = "position")        public int position;
    @Json(name = "fixed")           public int fixed;
    @Json(name = "x")               public float x;
    @Json(name = "y")               public float y;
    @Json(name = "r")               public float r;
    @Json(name = "originalWidth")   public float originalWidth;
    @Json(name = "originalHeight")  public float originalHeight;
    @Json(name = "type")            public Integer type;
    @Json(name = "comment")         public String comment;

    public ExistingDamage() {
    }
}
