/*
 * Serializable holder of one case's values as strings, plus its list of PhotoDataSet entries, with
 * a toString that prints one name = value pair per line.
 */
package org.hr.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CaseDataSet implements Serializable {

	public String _id;
	public String caseNumber;
	public String beforeAfter;
	public String licensePlate;
	public String carModel;
	public String insurance;
	public String accessKey;
	public String uploadCount;
	public String uploadTimestamp;
	/**
	 * Starts as an empty list rather than null, so toString's photos.size() and callers adding
	 * photos need no null check.
	 */
	public List<PhotoDataSet> photos = new ArrayList<>();
	
	/**
	 * The before_after argument is stored in beforeAfter; photos is not a parameter and stays
	 * empty until filled.
	 */
	public CaseDataSet(String _id, String caseNumber, String before_after, String licensePlate, String carModel, String insurance, String accessKey, String uploadCount, String uploadTimestamp) {
		this._id = _id;
		this.caseNumber = caseNumber;
		this.beforeAfter = before_after;
		this.licensePlate = licensePlate;
		this.carModel = carModel;
		this.insurance = insurance;
		this.accessKey = accessKey;
		this.uploadCount = uploadCount;
		this.uploadTimestamp = uploadTimestamp;
	}

	@Override
	public String toString() {
		// Prints the photo count instead of the photos themselves, and the last line has no
		// trailing newline.
		return "_id = " + _id + "\n" +
				"caseNumber = " + caseNumber + "\n" +
				"beforeAfter = " + beforeAfter + "\n" +
				"licensePlate = " + licensePlate + "\n" +
				"carModel = " + carModel + "\n" +
				"insurance = " + insurance + "\n" +
				"accessKey = " + accessKey + "\n" +
				"uploadCount = " + uploadCount + "\n" +
				"uploadTimestamp = " + uploadTimestamp + "\n" +
				"photos count = " + photos.size();
	}
}
