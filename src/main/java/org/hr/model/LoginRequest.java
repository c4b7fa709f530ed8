/*
 * Carries login credentials, which Moshi writes under the JSON keys damageuser and damagepass.
 */
package org.hr.model;

import com.squareup.moshi.Json;

public class LoginRequest {
	
	@Json(name = "damageuser")	public String username;
	@Json(name = "damagepass")	public String password;
	
	public LoginRequest(String username, String password) {
		this.username = username;
		this.password = password;
	}
}
