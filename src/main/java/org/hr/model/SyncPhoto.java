/*
 * Serializable photo record whose four fields map to the one-letter JSON keys b, l, p and d.
 */
package org.hr.model;

import com.squareup.moshi.Json;

import java.io.Serializable;

public class SyncPhoto implements Serializable {

    @Json(name = "b")
    public boolean before;
    @Json(name = "l")
    public String link;
    @Json(name = "p")
    public int position;
    @Json(name = "d")
    public boolean damage;
}
