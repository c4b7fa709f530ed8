/*
 * Holds a login result as a throwable with a message, a Success body or an Error body. Moshi fills
 * both nested classes from the JSON keys in their annotations, and the Error timestamp is kept as
 * a long.
 */
package org.hr.model;

import com.squareup.moshi.Json;

public class LoginResponse {

	public Throwable throwable;	
	public String message = "";	
	public Success successResponse;
	public Error errorResponse;
	
	public static class Success {
		@Json(name = "username")   				public String username;
		@Json(name = "fullName")    			public String fullName;
		@Json(name = "accessKey")      			public String accessKey;
		@Json(name = "photoVersion")      		public int photoVersion;
		@Json(name = "encryptedAccessKeyId")  	public String encryptedAccessKeyId;
		@Json(name = "encryptedSecretAccessKey")public String encryptedSecretAccessKey;
	}
	
	public static class Error {
		@Json(name = "message")   		public String message;
		@Json(name = "code")			public int code;
		@Json(name = "timestamp")		public long timestamp;
	}
}
