/*
 * Plain record of one log entry's strings, from message and stack trace to device and app
 * identifiers, filled once by the constructor.
 */
package org.hr.model;

public class AppLogDataSet {

	public String _id;
	public String message;
	public String stacktrace;
	public String timestamp;
	public String version;
	public String platform;
	public String appVersion;
	public String uuid;
	public String licensePlate;
	
	/**
	 * Copies each argument into the field of the same name, in declaration order, with no checks
	 * or defaults.
	 */
	public AppLogDataSet(String _id, String message, String stacktrace, String timestamp, String version, String platform, String appVersion, String uuid, String licensePlate) {
		this._id = _id;
		this.message = message;
		this.stacktrace = stacktrace;
		this.timestamp = timestamp;
		this.version = version;
		this.platform = platform;
		this.appVersion = appVersion;
		this.uuid = uuid;
		this.licensePlate = licensePlate;
	}
}
