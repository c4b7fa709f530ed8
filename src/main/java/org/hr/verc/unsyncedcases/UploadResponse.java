package org.hr.verc.unsyncedcases;

import com.squareup.moshi.Json;

/**
 * Answer of uploadPhotos: msg "5" means accepted, num the number of photos registered, fail the
 * comma-separated ids of failed photos, serverDeleted "1" when the case was deleted on the server.
 */
public class UploadResponse {
    @Json(name = "msg")             public String msg;
    @Json(name = "num")             public String num;
    @Json(name = "fail")            public String fail;
    @Json(name = "serverDeleted")   public String serverDeleted;
}
