/*
 * Serializable case whose fields Moshi binds to the JSON keys in the annotations. Two helpers turn
 * the photos list into and out of JSON. Both take the shared Moshi instance from WebApiManager and
 * build an adapter for List<SyncPhoto>, so both directions use the same type mapping.
 */
package org.hr.model;

import android.util.Log;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.hr.webapi.WebApiManager;

public class Case implements Serializable {

	@Json(name = "unitNumber")
	public String unitNumber;
	@Json(name = "photosBefore")
	public int photosBefore;
	@Json(name = "photosAfter")
	public int photosAfter;
	@Json(name = "msg")
	public int msg;
	@Json(name = "caseNumber")
	public int caseNumber;
	@Json(name = "carId")
	public int carId;
	@Json(name = "status")
	public int status;
	@Json(name = "model")
	public String model;
    @Json(name = "licensePlate")
    public String licensePlate;
    @Json(name = "thumbnailUrl")
    public String thumbnailUrl;
    @Json(name = "photos")
    public List<SyncPhoto> photos;

    /**
     * Malformed JSON makes fromJson throw IOException. That is logged and replaced by an empty
     * mutable list, so callers see no exception on bad input.
     */
    public static List<SyncPhoto> getPhotosFromJson(String json) {
    	Moshi moshi = WebApiManager.getInstance().getMoshi();
    	JsonAdapter<List<SyncPhoto>> adapter = moshi.adapter(Types.newParameterizedType(List.class, SyncPhoto.class));

    	try {
			return adapter.fromJson(json);
		} catch (IOException e) {
    		Log.e("Case", "getPhotosFromJson()", e);
			return new ArrayList<>();
		}
    }

    /**
     * Serializes the current photos field of this case, using the same List<SyncPhoto> adapter
     * type as the reader above.
     */
    public String photosToJson() {
    	Moshi moshi = WebApiManager.getInstance().getMoshi();
		return moshi.adapter(Types.newParameterizedType(List.class, SyncPhoto.class)).toJson(photos);
	}
}
