/*
 * Bundles a Case, a throwable and a message, all set together by the constructor.
 */
package org.hr.model;

public class OldCaseResponse {

	public Case oldCase;
	public Throwable throwable;
	public String message; 
	
	public OldCaseResponse(Case oldCase, Throwable throwable, String message) {
		this.oldCase = oldCase;
		this.throwable = throwable;
		this.message = message;
	}
}
