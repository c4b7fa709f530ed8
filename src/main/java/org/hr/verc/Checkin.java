package org.hr.verc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.hr.damageid.R;

import org.hr.verc.companysettings.CompanySettingsPreferences;
import org.hr.verc.pictureset.PictureSet;

/**
 * Asks whether the car was returned, then either starts a new case with before photos or adds
 * after photos to the current case, and opens PictureSet.
 */
public class Checkin extends AppCompatActivity {

	private Vibrator vb;
	private boolean isNewCase = false;
	private int vibrateMSeconds = 50;
	private AlertDialog areYouSureBeforeDialog, areYouSureAfterDialog;
	private TextView car_name_textbox, unit_id_display_textbox;
	private SharedPreferences preferences;
	private int radio = 0;
	private String accessKey = null;
	private EntriesDBAdapter dbHelper = null;
	/**
	 * Static so it outlives a recreated activity. 0 means no dialog, 1 the before dialog, 2 the
	 * after dialog. Only 1 is reopened in onResume.
	 */
	private static int isShowingDialog = 0;
	/**
	 * Index 1 stops takeAfter from running again while it is still inside the same call.
	 */
	private volatile boolean[] takeClicked = new boolean[] { false, false };
	SimpleDraweeView thumbnailSimpleDraweeView;
	TextView raNumberTextView;
	private boolean usesRaNumber;

	public static void start(Context context) {
		Intent starter = new Intent(context, Checkin.class);
		context.startActivity(starter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.checkin);

		vb = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		car_name_textbox = this.findViewById(R.id.car_name_textbox);
		unit_id_display_textbox = this.findViewById(R.id.unit_id_display_textbox);
		thumbnailSimpleDraweeView = findViewById(R.id.thumbnailSimpleDraweeView);
		raNumberTextView = findViewById(R.id.raNumberTextView);
		usesRaNumber = CompanySettingsPreferences.getInstance(getApplicationContext()).getUsesRaNumber();

		preferences = getSharedPreferences("myPref", Context.MODE_PRIVATE);

		// pull in car model and unit number
		if (preferences.getString("isNewCase", "-1").equals("0")) {
			car_name_textbox.setText(preferences.getString("model", "Unknown model"));
			unit_id_display_textbox.setText("#" + preferences.getString("unitNumber", "1234"));
		} else if (preferences.getString("isNewCase", "-1").equals("1")) {
			isNewCase = true;
			car_name_textbox.setText(preferences.getString("model", "Unknown model"));
			unit_id_display_textbox.setText("#" + preferences.getString("unitNumber", "1234"));
		}

		String thumbnailUrl = preferences.getString("thumbnailUrl", null);
		thumbnailSimpleDraweeView.setImageURI(thumbnailUrl);

		if (usesRaNumber) {
			raNumberTextView.setVisibility(View.VISIBLE);
			// With no stored RA number, the label shows just "RA# ".
			raNumberTextView.setText("RA# " + preferences.getString("raNumber", ""));
		} else {
			raNumberTextView.setVisibility(View.GONE);
		}
	}

	public void onPause() {
		super.onPause();
		// A dialog left showing when the window goes away is leaked, so both are dismissed here.
		// Their state is kept in isShowingDialog; if both were showing, 2 wins.
		if ((areYouSureBeforeDialog != null) && areYouSureBeforeDialog.isShowing()) {
			isShowingDialog = 1;
			areYouSureBeforeDialog.dismiss();
		}
		if ((areYouSureAfterDialog != null) && areYouSureAfterDialog.isShowing()) {
			isShowingDialog = 2;
			areYouSureAfterDialog.dismiss();
		}

	}

	public void onResume() {
		super.onResume();
		// The flag is cleared afterwards so a later resume does not reopen the dialog again.
		if (isShowingDialog == 1) {
			createAreYouSureBeforeDialog();
		}
		isShowingDialog = 0;
		// back from the after photo set, continue may open it again
		takeClicked[1] = false;
	}

	private void createAreYouSureBeforeDialog() {
		// Read some preferences for the alert dialog:
		try {
			preferences = getSharedPreferences("myPref", Context.MODE_PRIVATE);
			accessKey = preferences.getString("accessKey", "-1");
		} catch (Exception e) {
			e.printStackTrace();
			AppLogService.AppLogCreation("Exception while getting preferences Checkin-createAreYouSureBeforeDialog", Log.getStackTraceString(e), preferences.getString("carId", "0"), this, null, null);
		}

		areYouSureBeforeDialog = new AlertDialog.Builder(this).setTitle("Alert").setMessage(getResources().getString(R.string.have_before_pics_want_new_case)).setIcon(R.drawable.alert_dialog_icon)

				// "no" only gives feedback and closes the dialog
				.setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						vb.vibrate(vibrateMSeconds);

					}

				})

				// "yes" starts a new case
				.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						vb.vibrate(vibrateMSeconds);

						checkinCreateCase();
					}

				}).create();

		areYouSureBeforeDialog.show();

	}

	/**
	 * Commits before starting PictureSet so that screen reads the new case state. If the commit
	 * throws, the error is logged and PictureSet still opens.
	 */
	private void checkinCreateCase() {
		try {
			// mark a new case with before photos in the preferences
			SharedPreferences.Editor Ed = preferences.edit();

			// Clearing both photo lists keeps pictures from the previous case out of the new one.
			Ed.putString("isNewCase", "1");
			Ed.putString("beforeAfter", Constants.BEFORE);
			// remove photos from previous case
			if (preferences.contains("photosBefore")) {
				Ed.remove("photosBefore");
			}
			if (preferences.contains("photosAfter")) {
				Ed.remove("photosAfter");
			}
			Ed.commit();
		} catch (Exception e) {

			AppLogService.AppLogCreation("Exception while changing preferences in Checkin-checkinCreateCase", Log.getStackTraceString(e), preferences.getString("carId", "0"), this, null, null);
		}

		startActivity(new Intent(this, PictureSet.class));

	}

	/**
	 * radio_no sets 1 (new case) and radio_yes sets 2 (after photos). An unchecked button leaves
	 * the value as it was; any other id resets it to 0.
	 */
	public void radioClicked(View view) {
		// Is the button now checked?
		boolean checked = ((RadioButton) view).isChecked();

		// Check which radio button was clicked
		switch (view.getId()) {
		case R.id.radio_no:
			if (checked)
				radio = 1;
			// create a new case
			break;
		case R.id.radio_yes:
			if (checked)
				radio = 2;
			// add after photos to the case
			break;
		default:
			radio = 0;
		}
	}

	/**
	 * takeAfter vibrates again, so the after path vibrates twice.
	 */
	public void checkinContinue(View view) {

		vb.vibrate(vibrateMSeconds);

		// if the radio is after, add the after pics to the current file
		if (radio == 2) {

			takeAfter();

		} else if (radio == 1) { // if the radio is before then create a new
			// gallery of before pics
			checkinCreateCase();

		} else { // if a radio button was not checked
			Toast.makeText(this, R.string.check_was_this_car_returned, Toast.LENGTH_SHORT).show();
		}

	}

	private void takeAfter() {
		vb.vibrate(vibrateMSeconds);

		// ignore repeated clicks while the after photo set is being opened
		if (!takeClicked[1]) {
			takeClicked[1] = true;

			SharedPreferences.Editor Ed = preferences.edit();
			Ed.putString("beforeAfter", Constants.AFTER);
			// Committed synchronously, so PictureSet sees AFTER as soon as it starts.
			Ed.commit();

			startActivity(new Intent(this, PictureSet.class));
		}
	}

	// takes the user back into the previous activity
	public void goBackToMaine(View view) {
		vb.vibrate(vibrateMSeconds);
		finish();
	}

}
