/*
 * Serializable row for one photo. Most values are strings, alongside a nullable Long localCaseId,
 * int carId and format, and damages kept as a JSON string.
 */
package org.hr.model;

import java.io.Serializable;

public class PhotoDataSet implements Serializable {
	
	public String _id;
	public Long localCaseId;
	public int carId;
	public String beforeAfter;
	public String photoId;
	public String formatDate;
	public String isDated;
	public String seeSomething;
	public int format;
	public String uuid;
	public String jsonDamages;

	/**
	 * Assigns every argument to its field in parameter order; localCaseId may be null since it is
	 * a boxed Long.
	 */
	public PhotoDataSet(String _id, Long localCaseId, int carId, String beforeAfter,
			String photoId, String formatDate, String isDated, String seeSomething, int format,
			String uuid, String jsonDamages) {
		this._id = _id;
		this.localCaseId = localCaseId;
		this.carId = carId;
		this.beforeAfter = beforeAfter;
		this.photoId = photoId;
		this.formatDate = formatDate;
		this.isDated = isDated;
		this.seeSomething = seeSomething;
		this.format = format;
		this.uuid = uuid;
		this.jsonDamages = jsonDamages;
	}

	@Override
	public String toString() {
		// Puts each field on its own line and ends with a newline, unlike CaseDataSet.toString; a
		// null localCaseId prints as null.
		return "_id = " + _id + "\n" +
				"localCaseId = " + localCaseId + "\n" +
				"carId = " + carId + "\n" +
				"beforeAfter = " + beforeAfter + "\n" +
				"photoId = " + photoId + "\n" +
				"formatDate = " + formatDate + "\n" +
				"isDated = " + isDated + "\n" +
				"seeSomething = " + seeSomething + "\n" +
				"format = " + format + "\n" +
				"uuid = " + uuid + "\n" +
				"jsonDamages = " + jsonDamages + "\n";
	}
}
