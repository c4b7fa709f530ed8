/*
 * Parses company settings from a JSON string and persists them through the EntriesDBAdapter
 * singleton under the company record type. Labels are keyed by prefix plus name, such as
 * customPositionLabel-7. The reading methods query the same adapter with the same type and prefix.
 */
package org.hr.model;

import java.util.HashMap;

import org.hr.verc.EntriesDBAdapter;
import org.json.JSONObject;

public class CompanySettings {

	public static String RECORD_TYPE_COMPANY = "company";
	public static String KEY_SIGNATURE = "signature";
	public static String KEY_RET_SIGNATURE = "ret_signature";
	public static String KEY_ADD_CAR = "addcar";
	public static String PREFIX_CUSTOM_LABEL = "customPositionLabel-";

	/**
	 * Set only by a successful save and never stored in the database, so a new instance starts
	 * true.
	 */
	public boolean addCar = true;

	private EntriesDBAdapter dbHelper = null;

	public CompanySettings() {
		this.dbHelper = EntriesDBAdapter.getInstance();
	}
	
	/**
	 * Should the server ever stop sending the add car key, `addCar` defaults to true.
	 */
	public void save(String rawJSONString) {
		// Invalid JSON, or a missing customPositionLabels, signature or ret_signature, returns
		// before anything is cleared or saved. optInt gives true only for 1 or an absent key, so 0
		// or 2 give false.
		String signature, returnSignature;
		JSONObject customLabelsJsonObject = null;
		try {
			JSONObject jsonObject = new JSONObject(rawJSONString);
			customLabelsJsonObject = jsonObject.getJSONObject("customPositionLabels");
			signature = jsonObject.getString(KEY_SIGNATURE);
			returnSignature = jsonObject.getString(KEY_RET_SIGNATURE);
			this.addCar = jsonObject.optInt(KEY_ADD_CAR, 1) == 1;
		} catch (Exception e) {
			return;
		}

		// Old labels are removed after parsing succeeds, so a label the server dropped does not
		// stay stored.
		dbHelper.clearSettingsByPrefix(RECORD_TYPE_COMPANY, PREFIX_CUSTOM_LABEL);
		
		dbHelper.saveSetting(RECORD_TYPE_COMPANY, KEY_SIGNATURE, signature);
		dbHelper.saveSetting(RECORD_TYPE_COMPANY, KEY_RET_SIGNATURE, returnSignature);

		// names() is null for an empty labels object
		for (int i = 0; customLabelsJsonObject.names() != null && i < customLabelsJsonObject.names().length(); i++) {
			// A label that fails to read or save is skipped, and the loop continues with the next
			// name.
			try {
				dbHelper.saveSetting(RECORD_TYPE_COMPANY, PREFIX_CUSTOM_LABEL + customLabelsJsonObject.names().getString(i), customLabelsJsonObject.getString(customLabelsJsonObject.names().getString(i)));
			} catch (Exception ignored) { }
		}
	}
	
	public String customPositionLabel(int photoId) {
		return dbHelper.getSetting(RECORD_TYPE_COMPANY, PREFIX_CUSTOM_LABEL + photoId);
	}

	public HashMap<Integer, String> getOtherCustomLabels() {
		return dbHelper.getOtherCustomLabels(RECORD_TYPE_COMPANY, PREFIX_CUSTOM_LABEL);
	}

	public boolean requiresReturnSignature() {
		return requiresSignatureInner(KEY_RET_SIGNATURE);
	}

	public boolean requiresSignature() {
		return requiresSignatureInner(KEY_SIGNATURE);
	}
	
	/**
	 * Only a stored value of exactly "1" counts; a missing setting, "0" or "true" all give false.
	 */
	private boolean requiresSignatureInner(String key) {
		String value = dbHelper.getSetting(RECORD_TYPE_COMPANY, key);
		if (value == null)
			return false;
		else if (value.equals("1"))
			return true;
		else
			return false;
	}

}
