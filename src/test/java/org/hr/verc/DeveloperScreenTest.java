/*
 * Tests the developer screen (Debug) and the unsynced-case screens it links to. openDebug fixes
 * ANDROID_ID, turns on the devPrefs developerMode flag before signing in as demo so Maine shows
 * its developer button, and taps through to Debug. newCase writes a photo file and its photo and
 * case rows straight into the local database, giving the debug text and the unsynced lists one
 * pending case. opened takes the intent the last tap started and checks its target, and tests hand
 * it to buildActivity to open the next screen.
 */
package org.hr.verc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hr.damageid.R;

import org.hr.model.CameraFormat;
import org.hr.model.CaseDataSet;
import org.hr.verc.unsyncedcases.SyncActivity;
import org.hr.verc.unsyncedcases.UnsyncedCaseActivity;
import org.hr.verc.unsyncedcases.UnsyncedCasesActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Developer screen and its unsynced cases. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class DeveloperScreenTest {

    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void debugShowsDeviceUserAndPendingCasesRefreshesAndClosesToMaine() throws IOException {
        ActivityController<Debug> screen = openDebug();
        Debug debug = screen.get();
        assertTrue(text(debug).contains("uuid: device-7"));
        assertTrue(text(debug).contains("developer mode: true"));
        assertTrue(text(debug).contains("pref - username: demo"));
        // With no case stored yet, the text reports an empty list of size 0.
        assertTrue(text(debug).contains("None found (case size = 0)."));

        // The case is added after Debug has built its text, so only the refresh can show it.
        newCase(debug, "5001");
        debug.findViewById(R.id.refreshButton).performClick();
        String text = text(debug);
        // Counting split parts minus one counts the header. For example, text with the header once
        // in the middle splits into 2 parts, so 2 - 1 = 1. This shows the refresh replaced the
        // text rather than appending to it.
        assertEquals(1, text.split("==== Config =====").length - 1);
        assertEquals(1, text.split("CASE ").length - 1);
        assertTrue(text.contains("caseNumber: 5001"));
        assertTrue(text.contains("licensePlate: XYZ789"));
        // The photo row from newCase is expected to get id 1, as the first row in this test's
        // database.
        assertTrue(text.contains("photoId: 1"));
        assertFalse(text.contains("None found"));
        // Pausing and resuming must not add a second copy of the text either.
        screen.pause().resume(); // back from the unsynced cases, say
        assertEquals(1, text(debug).split("==== Config =====").length - 1);

        debug.findViewById(R.id.closeButton).performClick();
        opened(debug, Maine.class);
    }

    @Test
    public void cloudTestUploadsATestFileToTheBucketAndApiTestShowsTheCaseLookup() {
        Debug debug = openDebug().get();
        TextView cloudButton = debug.findViewById(R.id.testCloudUpload);
        cloudButton.performClick();
        // The label changes at once while the upload runs in the background.
        assertEquals("Please wait...", cloudButton.getText().toString());
        // The result dialog only appears when the background upload finishes.
        AlertDialog status = Await.until(ShadowAlertDialog::getLatestAlertDialog);
        assertTrue(shadowOf(status).getMessage().toString().contains("SUCCESS uploading file"));
        synchronized (app.server.store()) {
            // The object is stored under "debug/" followed by the device id set in openDebug.
            byte[] stored = app.server.store().s3Objects.get("debug/device-7");
            // 20480 bytes is 20 × 1024; checking the last byte shows the whole body arrived, not
            // just its length.
            assertEquals(20480, stored.length);
            assertEquals('A', stored[20479]);
        }
        // The local copy written for the upload must be gone afterwards.
        assertFalse(new File(debug.getFilesDir(), "damageid/1.5/device-7").exists());
        assertEquals("Cloud Connect Test", cloudButton.getText().toString());

        // Reset, so the latest-dialog lookup below can't return the upload's result dialog.
        ShadowAlertDialog.reset();
        debug.findViewById(R.id.testApiButton).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("1002");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls until a dialog other than the prompt is the latest one, which is the lookup's
        // answer.
        AlertDialog answer = Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != ask ? ShadowAlertDialog.getLatestAlertDialog() : null);
        String body = shadowOf(answer).getMessage().toString();
        // No case is stored in this test, so case 5001 and plate XYZ789 come from the server's own
        // data for unit 1002.
        assertTrue(body, body.contains("\"caseNumber\":5001") && body.contains("\"licensePlate\":\"XYZ789\""));
    }

    @Test
    public void locationTestShowsTheLocationOnlyWhenLocationIsOnAndAllowed() {
        Debug debug = openDebug().get();
        LocationManager locationManager = (LocationManager) debug.getSystemService(Context.LOCATION_SERVICE);
        // Location is on but no permission is granted yet, so the button only shows the warning
        // toast.
        shadowOf(locationManager).setLocationEnabled(true);
        debug.findViewById(R.id.testLocationButton).performClick();
        assertEquals("Please enable location on device and in the app settings!", ShadowToast.getTextOfLatestToast());

        // With coarse permission and a last known network fix, the toast shows the fix's
        // coordinates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(45.5);
        here.setLongitude(-122.25);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        debug.findViewById(R.id.testLocationButton).performClick();
        assertEquals("lat: 45.5, long: -122.25", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unsyncedCasesListShowsPendingCasesAndOpensOneToSyncIt() throws IOException {
        Debug debug = openDebug().get();
        debug.findViewById(R.id.unsyncedCasesButton).performClick();
        Robolectric.buildActivity(UnsyncedCasesActivity.class, opened(debug, UnsyncedCasesActivity.class)).setup();
        // Before any case exists, opening the list only shows the empty toast.
        assertEquals(debug.getString(R.string.no_cases_found_size0), ShadowToast.getTextOfLatestToast());

        String photo = newCase(debug, "5001");
        debug.findViewById(R.id.unsyncedCasesButton).performClick();
        UnsyncedCasesActivity list =
                Robolectric.buildActivity(UnsyncedCasesActivity.class, opened(debug, UnsyncedCasesActivity.class)).setup().get();
        RecyclerView cases = list.findViewById(R.id.recyclerView);
        // One row per pending case; newCase stored exactly one.
        assertEquals(1, cases.getChildCount());
        assertTrue(rowText(cases, R.id.caseDataSetTextView).contains("caseNumber = 5001"));
        // Tapping a row opens the single-case screen for it.
        cases.getChildAt(0).performClick();

        UnsyncedCaseActivity one = Robolectric.buildActivity(UnsyncedCaseActivity.class, opened(list, UnsyncedCaseActivity.class)).setup().get();
        assertTrue(((TextView) one.findViewById(R.id.caseDataSetTextView)).getText().toString().contains("licensePlate = XYZ789"));
        // The photo row shows the uuid newCase returned, tying the list to that file.
        assertTrue(rowText(one.findViewById(R.id.recyclerView), R.id.photoDataSetTextView).contains("uuid = " + photo));
        one.findViewById(R.id.syncButton).performClick();
        Intent sync = opened(one, SyncActivity.class);
        // The sync screen gets the case as a serializable extra, not just its number.
        assertEquals("5001", ((CaseDataSet) sync.getSerializableExtra("extra_case_data_set")).caseNumber);
    }

    private ActivityController<Debug> openDebug() {
        Context context = RuntimeEnvironment.getApplication();
        // The device id is set before sign-in so the debug text and the upload key use it.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        // Must be stored before signIn, because Maine decides whether to show the developer button
        // when it starts.
        context.getSharedPreferences("devPrefs", Context.MODE_PRIVATE).edit().putBoolean("developerMode", true).apply();
        Maine maine = signIn(app);
        View devButton = maine.findViewById(R.id.devButton);
        // The button is visible only with developer mode on.
        assertEquals(View.VISIBLE, devButton.getVisibility());
        devButton.performClick();
        return Robolectric.buildActivity(Debug.class, opened(maine, Debug.class)).setup();
    }

    /** Signs in as demo. */
    static Maine signIn(AppRule app) {
        // The cast holds because AppRule.signIn asserts that the screen after the splash is Maine.
        return (Maine) app.signIn("demo", "demo123");
    }

    /** The intent the last tap on this screen started, checked to open the given screen. */
    static Intent opened(android.app.Activity from, Class<?> screen) {
        // Robolectric's getNextStartedActivity removes the intent from the queue, so a second call
        // returns the next intent or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Stores a not-uploaded case of car 2 (XYZ789) with one photo as ECamera and CaseCreator do; returns the photo's uuid. */
    private static String newCase(Context context, String caseNumber) throws IOException {
        // The file's uuid also names the photo row, linking the row to the file.
        LocalFile file = new LocalFile(new ContextImp(context), CameraFormat.JPEG_PHOTO.id);
        // A few bytes are written so the photo file exists on disk.
        Files.write(file.getUuidFile().toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        EntriesDBAdapter db = EntriesDBAdapter.getInstance();
        // Car 2, "0" and 11 recur in assignLocalCaseToPhotos below; that call finds this photo by
        // them.
        db.insertPhotoRow(2, "0", "1", "2026-01-02 10:00:00", false, CameraFormat.JPEG_PHOTO.id, file.uuid, "[]", 11);
        // The case is owned by the signed-in key, or "-1" when none is stored.
        String accessKey = context.getSharedPreferences("myPref", Context.MODE_PRIVATE).getString("accessKey", "-1");
        long id = db.insertCase(caseNumber, "0", "XYZ789", "Ford Focus", 0, accessKey);
        // insertCase returns a long row id; it fits an int for the few rows a test makes.
        db.assignLocalCaseToPhotos(2, "0", (int) id, 11);
        return file.uuid;
    }

    private static String rowText(RecyclerView list, int id) {
        // Reads only the first row; callers have checked that there is one.
        return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
    }

    private static String text(Debug debug) {
        return ((TextView) debug.findViewById(R.id.debugText)).getText().toString();
    }
}
