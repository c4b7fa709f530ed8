package org.hr.verc.unsyncedcases.passport;

import com.squareup.moshi.Json;

/**
 * Link to a case in the web portal, opened in a browser.
 */
public class PassportResponse {
    @Json(name = "url")
    public String url;
}
