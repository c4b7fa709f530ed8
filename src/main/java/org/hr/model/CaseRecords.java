/*
 * Wrapper whose caseRecords list Moshi fills from the JSON key caserecords.
 */
package org.hr.model;

import com.squareup.moshi.Json;

import java.util.List;

public class CaseRecords {
	
	@Json(name = "caserecords") 	public List<CaseRecord> caseRecords;
}
