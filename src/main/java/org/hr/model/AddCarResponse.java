/*
 * Holds the result of a request in three slots: a throwable, a message that starts empty, and a
 * Success body whose fields Moshi maps from the JSON keys in the annotations.
 */
package org.hr.model;

import com.squareup.moshi.Json;

public class AddCarResponse {

	/**
	 * Named result codes 1 and 4, for comparison with Success.code.
	 */
	public static final int SUCCESS_CODE = 1;
	public static final int LIMIT_ERROR_CODE = 4;
	
	public Throwable throwable;
	public String message = "";
	public Success successResponse;
	
	public static class Success {
		@Json(name = "extrainfo")   		public int extraInfo;
		@Json(name = "code")       			public int code;
		@Json(name = "msg")   				public String msg;
		@Json(name = "carId")				public int carId;
		@Json(name = "model")				public String model;
		@Json(name = "unitNumber")   		public String unitNumber;
		@Json(name = "licensePlate")   		public String licensePlate;
		@Json(name = "thumbnailUrl")		public String thumbnailUrl;
	}
}
