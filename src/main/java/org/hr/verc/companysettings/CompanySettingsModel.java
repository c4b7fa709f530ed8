/*
 * Holds the company-level switches the server sends; Moshi fills each field from the JSON key
 * named in its annotation, and CompanySettingsPreferences persists all of them.
 */
package org.hr.verc.companysettings;

import com.squareup.moshi.Json;

/**
 * Model for json object received from the CompanySettings api endpoint.
 */
public class CompanySettingsModel {
    @Json(name = "photoVersion")
    public int photoVersion;

    @Json(name = "addcar")
    public boolean addCar;

    @Json(name = "appAlwaysLogin")
    public boolean appAlwaysLogin;

    @Json(name = "ret_signature")
    public boolean returnSignature;

    @Json(name = "signature")
    public boolean signature;

    @Json(name = "usesRaNumber")
    public boolean usesRaNumber;

    @Json(name = "usesDrivers")
    public boolean usesDrivers;
}
