package org.hr.model;

import com.squareup.moshi.Json;

/**
* Model klasa koja sluzi cuvanju podataka povezanih uz fotografiju (fotografija + info o postojanju ostecenja).
*/

public class SideBySideModel {
    /**
     * The JSON keys match the field names. Renaming a field keeps the key fixed by its annotation.
     */
    @Json(name = "beforeDamage")
    public boolean beforeDamage;
    @Json(name = "afterDamage")
    public boolean afterDamage;
    @Json(name = "beforeImage")
    public String beforeImage;
    @Json(name = "afterImage")
    public String afterImage;
}
