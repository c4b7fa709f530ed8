/*
 * Serializable case row read from JSON with short keys. It turns its numeric status into a filter
 * index and a drawable id, and dateOut into display text. Both status methods switch over the same
 * sixteen codes.
 */
package org.hr.model;

import android.util.Log;

import com.hr.damageid.R;
import com.squareup.moshi.Json;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CaseRecord implements Serializable {

	/**
	 * Status codes 0 to 15 as carried in the s field. The ten codes from UPLOAD to UPLOAD90 (4 to
	 * 13) are handled as one group below.
	 */
	private static final short
			ON_RENT = 0,
			RFR = 1,
			PASS = 2,
			FAIL = 3,
			UPLOAD = 4,
			UPLOAD10 = 5,
			UPLOAD20 = 6,
			UPLOAD30 = 7,
			UPLOAD40 = 8,
			UPLOAD50 = 9,
			UPLOAD60 = 10,
			UPLOAD70 = 11,
			UPLOAD80 = 12,
			UPLOAD90 = 13,
			INCOMPLETE = 14,
			ARCHIVED = 15;
	
	/**
	 * Returned by getStatusFilter for any status outside 0 to 15.
	 */
	public static final int STATUS_FILTER_ALL = -1;
	
	@Json(name = "c") 	public int caseNumber;
	@Json(name = "l") 	public String licensePlate;
	@Json(name = "s") 	public short status;
	@Json(name = "di")  public long dateIn;
	@Json(name = "do") 	public long dateOut;
	@Json(name = "i") 	public boolean insurance;
	@Json(name = "m") 	public String mode;
	@Json(name = "u") 	public String unitNumber;
	@Json(name = "d") 	public boolean damaged;

	/**
	 * dateOut is read as milliseconds since the epoch. It is formatted in the default locale and
	 * time zone as the date, a newline, then 12-hour time with an AM/PM marker.
	 */
	public String getFormattedDateOut() {
		Log.d("Case Record loccale", Locale.getDefault().getLanguage());
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy\nhh:mm a", Locale.getDefault());
		return sdf.format(new Date(dateOut));
	}
	
	/**
	 * Codes 0 to 3 keep their value, any upload code gives 4, 14 gives 5 and 15 gives 6. For
	 * example, status 9 gives 4.
	 */
	public int getStatusFilter() {
		switch (status) {
			case ON_RENT:
				return 0;
			case RFR:
				return 1;
			case PASS:
				return 2;
			case FAIL:
				return 3;
			case UPLOAD:
			case UPLOAD10:
			case UPLOAD20:
			case UPLOAD30:
			case UPLOAD40:
			case UPLOAD50:
			case UPLOAD60:
			case UPLOAD70:
			case UPLOAD80:
			case UPLOAD90:
				return 4;
			case INCOMPLETE:
				return 5;
			case ARCHIVED:
				return 6;
		}
		return STATUS_FILTER_ALL;
	}
	
	/**
	 * Only RFR also reads damaged, showing the flag icon when true; an unknown status gets the
	 * launcher icon.
	 */
	public int getStatusIcon() {
		switch (status) {
			case ON_RENT:
				return R.drawable.ic_reply_blue_24dp;
			case RFR:
				return damaged ? R.drawable.ic_flag_red_24dp : R.drawable.ic_remove_red_eye_black_24dp;
			case PASS:
				return R.drawable.ic_check_green_24dp;
			case FAIL:
				return R.drawable.ic_close_red_24dp;
			case UPLOAD:
			case UPLOAD10:
			case UPLOAD20:
			case UPLOAD30:
			case UPLOAD40:
			case UPLOAD50:
			case UPLOAD60:
			case UPLOAD70:
			case UPLOAD80:
			case UPLOAD90:
				return R.drawable.ic_autorenew_black_24dp;
			case INCOMPLETE:
				return R.drawable.ic_phone_iphone_black_24dp;
			case ARCHIVED:
				return R.drawable.ic_lock_gray_24dp;
			default:
				return R.mipmap.ic_launcher;
		}
	}
}
