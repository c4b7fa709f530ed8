/*
 * Exercises Maine's vehicle lookup and case start against the in-process test server. Tests read
 * and change its data through its store while holding the store's lock. Each test signs in through
 * the local signIn, which first drains intents left by earlier screens so
 * Await.nextStartedActivity sees only new ones. A test then enters a unit number, plate or RA
 * number and taps the take-photos button; the server's reply decides whether PictureSet, Checkin,
 * Login, a toast or a dialog follows. prefs reads stored values back as one string joined with
 * "|", and lookUp treats the take button becoming enabled again as the end of a lookup.
 */
package org.hr.verc;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.hr.damageid.R;

import org.hr.standin.Store;
import org.hr.verc.driver.DriverPreferences;
import org.hr.verc.location.LocationLab;
import org.hr.verc.pictureset.PictureSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Looking a vehicle up on Maine and starting its case, through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MaineTest {

    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void lookUpOpensNewCaseOrCheckinOrTellsWhy() {
        Maine maine = signIn("demo", "demo123");
        Spinner templates = maine.findViewById(R.id.templateSpinner);
        // Templates load in the background; the spinner shows with two of them.
        Await.until(() -> templates.getCount() == 2);
        assertEquals(VISIBLE, maine.findViewById(R.id.templateSpinnerWrapper).getVisibility());

        Button take = maine.findViewById(R.id.takePhotosButton);
        EditText unit = maine.findViewById(R.id.unit_id_textbox);
        EditText plate = maine.findViewById(R.id.license_plate_textbox);
        SharedPreferences myPref = maine.getSharedPreferences("myPref", 0);

        // nothing entered: a message at once, no request
        take.performClick();
        // With both fields empty the check happens locally, so the toast shows at once and the
        // button stays enabled.
        assertTrue(ShadowToast.showedToast(maine.getString(R.string.enter_unit_or_license)));
        assertTrue(take.isEnabled());

        // known car without a case (msg 3)
        unit.setText("1001");
        take.performClick();
        assertEquals(PictureSet.class.getName(), Await.nextStartedActivity(maine).getComponent().getClassName());
        // Values come back in the order of the keys given to prefs; isNewCase "1" marks a car with
        // no open case.
        assertEquals("1001|ABC123|Toyota Corolla|1|1|0|[]|https://app.service.example/api/car/1/thumbnail.png",
                prefs(myPref, "unitNumber", "licensePlate", "model", "carId", "isNewCase", "beforeAfter",
                        "jsonExistingDamages", "thumbnailUrl"));

        // by licence plate, a car whose case is out without return photos (msg 4)
        unit.setText("");
        plate.setText("XYZ789");
        take.performClick();
        assertEquals(Checkin.class.getName(), Await.nextStartedActivity(maine).getComponent().getClassName());
        // A car whose case is out goes to Checkin with that case's number and photo counts stored.
        assertEquals("1002|5001|0|0", prefs(myPref, "unitNumber", "caseNumber", "photosBefore", "photosAfter"));

        // archived car (msg 6)
        plate.setText("");
        unit.setText("1003");
        take.performClick();
        // The archive message arrives only after the request, hence the wait.
        Await.until(() -> ShadowToast.showedToast(maine.getString(R.string.that_car_archived)));

        // a key the server does not know (401): credentials cleared, Login opened
        Await.until(take::isEnabled);
        // commit writes synchronously, so the next request already carries the unknown key.
        myPref.edit().putString("accessKey", "unknown").commit();
        take.performClick();
        assertEquals(Login.class.getName(), Await.nextStartedActivity(maine).getComponent().getClassName());
        // The 401 answer removes the stored key before Login opens.
        assertFalse(myPref.contains("accessKey"));
        // back from Login, the button is ready again
        assertTrue(take.isEnabled());
        assertEquals(maine.getString(R.string.take_photos), take.getText().toString());

        // no template at all: photos can't be taken
        List<Map<String, Object>> all;
        synchronized (app.server.store()) {
            // The templates are copied so they can be restored after this sign-in.
            all = new ArrayList<>(app.server.store().templates);
            app.server.store().templates.clear();
        }
        Maine none = signIn("demo", "demo123");
        // The take button stays disabled here, so the view-photos button enabling marks the end of
        // loading.
        Await.until(() -> none.findViewById(R.id.viewPhotosButton).isEnabled());
        assertFalse(none.findViewById(R.id.takePhotosButton).isEnabled());
        synchronized (app.server.store()) {
            app.server.store().templates.addAll(all);
        }

        // one template: no spinner
        synchronized (app.server.store()) {
            // Only the template flagged default_template is kept, leaving one.
            app.server.store().templates.removeIf(t -> !Boolean.TRUE.equals(t.get("default_template")));
        }
        Maine again = signIn("demo", "demo123");
        Await.until(() -> ((Button) again.findViewById(R.id.takePhotosButton)).isEnabled());
        assertEquals(1, ((Spinner) again.findViewById(R.id.templateSpinner)).getCount());
        // With one template there is nothing to choose, so the spinner's wrapper is hidden.
        assertEquals(GONE, again.findViewById(R.id.templateSpinnerWrapper).getVisibility());

        // the network goes while the request is out: message, and the button comes back
        Button takeAgain = again.findViewById(R.id.takePhotosButton);
        ((EditText) again.findViewById(R.id.unit_id_textbox)).setText("1001");
        // Tapping, dropping the network and stopping the server all run while this thread holds
        // the store's lock. Any server code that locks the store therefore waits until the network
        // is gone and the server is stopped.
        synchronized (app.server.store()) {
            takeAgain.performClick();
            shadowOf(again.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            app.server.stop();
        }
        // On failure the button comes back enabled with its normal label.
        Await.until(takeAgain::isEnabled);
        assertEquals(again.getString(R.string.take_photos), takeAgain.getText().toString());
        assertTrue(ShadowToast.showedToast(again.getString(R.string.check_your_internet_connection)));
    }

    @Test
    public void missingVehicleIsAddedUnlessOverTheLimitOrNotAllowed() {
        Maine maine = signIn("demo", "demo123");
        SharedPreferences myPref = maine.getSharedPreferences("myPref", 0);
        // A stale damage list is stored so the test can show that adding a new car clears it.
        myPref.edit().putString("jsonExistingDamages", "[{\"position\":0}]").commit(); // left by an earlier car

        lookUp(maine, "2500");
        // The unknown unit opens the not-found dialog; its positive button adds the car.
        notFoundDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(PictureSet.class.getName(), Await.nextStartedActivity(maine).getComponent().getClassName());
        int carId;
        synchronized (app.server.store()) {
            // The new car's id is read from the store so the stored carId can be compared.
            carId = ((Number) app.server.store().car(1, "2500", null).get("id")).intValue();
            // The limit is lowered to 4 after the first add, so the next add is refused with the
            // limit message.
            app.server.store().company(1).put("carLimit", 4);
        }
        assertEquals("2500|" + carId + "|1|0", prefs(myPref, "unitNumber", "carId", "isNewCase", "beforeAfter"));
        assertFalse(myPref.contains("jsonExistingDamages"));

        lookUp(maine, "2501");
        notFoundDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until(() -> ShadowToast.showedToast("Your limit of 4 vehicles has been reached."));

        synchronized (app.server.store()) {
            // With adding cars forbidden, the not-found dialog hides its add button.
            app.server.store().company(1).put("addcar", false);
        }
        lookUp(maine, "2502");
        assertEquals(GONE, notFoundDialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void raNumberFindsTheCarOrLetsTheUserChooseOrIdentifyIt() {
        Maine maine = signIn("ra", "ra123");
        // The ra user's Maine shows only the RA field, not the unit and plate fields.
        assertEquals(VISIBLE, maine.findViewById(R.id.raNumberWrapper).getVisibility());
        assertEquals(GONE, maine.findViewById(R.id.vinOrUnitWrapper).getVisibility());
        assertEquals(GONE, maine.findViewById(R.id.license_plate_textbox).getVisibility());
        Button take = maine.findViewById(R.id.takePhotosButton);
        EditText ra = maine.findViewById(R.id.raNumberEditText);
        EditText unit = maine.findViewById(R.id.unit_id_textbox);
        SharedPreferences myPref = maine.getSharedPreferences("myPref", 0);
        Await.until(take::isEnabled);

        take.performClick();
        assertTrue(ShadowToast.showedToast(maine.getString(R.string.enter_ra_number)));

        // one car: the flow goes on with its unit number (its case is out: Checkin)
        ra.setText("RA5002");
        take.performClick();
        assertEquals(Checkin.class.getName(), Await.nextStartedActivity(maine).getComponent().getClassName());
        // The car's unit number, 2003, is copied into the unit field as well as stored.
        assertEquals("2003|2003|RA5002", unit.getText() + "|" + prefs(myPref, "unitNumber", "raNumber"));

        // several cars: CarDialog, the chosen one goes on
        ra.setText("RA5001");
        take.performClick();
        androidx.appcompat.app.AlertDialog choose = carDialog(maine, R.string.car_ra_more_then_one);
        assertEquals(2, choose.getListView().getCount());
        // Position 1 picks the second car listed, whose unit number 2002 is then stored.
        choose.getListView().performItemClick(null, 1, 1);
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(PictureSet.class.getName(), Await.nextStartedActivity(maine).getComponent().getClassName());
        assertEquals("2002", myPref.getString("unitNumber", null));

        // none: the dialog switches to identifying the car by unit number or plate
        ra.setText("RA0000");
        take.performClick();
        // The positive button of the not-in-database dialog switches Maine to identifying the car.
        carDialog(maine, R.string.car_ra_not_in_db).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The visibility change is posted to the main looper, so it must run before the checks.
        ShadowLooper.idleMainLooper();
        assertEquals(VISIBLE, maine.findViewById(R.id.vinOrUnitWrapper).getVisibility());
        assertEquals(VISIBLE, maine.findViewById(R.id.license_plate_textbox).getVisibility());
    }

    @Test
    public void scanResultFillsTheUnitOrRaFieldAndCancelChangesNothing() {
        Maine maine = signIn("demo", "demo123");
        maine.findViewById(R.id.scanButton).performClick();
        // The scanner is started for a result; OK with contents fills the unit field.
        Intent scan = scanned(maine, Activity.RESULT_OK, "1004");
        TextView unit = maine.findViewById(R.id.unit_id_textbox);
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        assertEquals("1004", unit.getText().toString());
        maine.findViewById(R.id.scanButton).performClick();
        // A cancelled scan brings no contents and leaves the earlier value.
        scanned(maine, Activity.RESULT_CANCELED, null);
        assertEquals("1004", unit.getText().toString());

        Maine raMaine = signIn("ra", "ra123");
        raMaine.findViewById(R.id.raScanButton).performClick();
        scanned(raMaine, Activity.RESULT_OK, "RA5001");
        assertEquals("RA5001", ((TextView) raMaine.findViewById(R.id.raNumberEditText)).getText().toString());
        // For the ra user a scan fills the RA field only.
        assertEquals("", ((TextView) raMaine.findViewById(R.id.unit_id_textbox)).getText().toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void driversAreSuggestedAndTheChosenOneGoesOutWithTheNewCase() {
        Maine demo = signIn("demo", "demo123");
        Await.until(() -> ((Button) demo.findViewById(R.id.takePhotosButton)).isEnabled());
        // The demo user gets no driver field.
        assertEquals(GONE, demo.findViewById(R.id.driverAutoCompleteTextViewWrapper).getVisibility());

        Store store = app.server.store();
        synchronized (store) { // a plain set: nothing required, no signature, one car for its RA number
            store.company(2).put("signature", false);
            for (Map<String, Object> t : store.templates) {
                for (Object p : (List<?>) t.get("positions")) ((Map<String, Object>) p).put("required", false);
            }
            // Only car 11 gets RA6001, so the lookup below finds exactly one car.
            store.carById(11).put("raNumber", "RA6001");
        }
        Maine maine = signIn("ra", "ra123");
        AutoCompleteTextView driver = maine.findViewById(R.id.driverAutoCompleteTextView);
        // The driver list loads in the background; three names are expected.
        Await.until(() -> driver.getAdapter() != null && driver.getAdapter().getCount() == 3);
        assertEquals(VISIBLE, maine.findViewById(R.id.driverAutoCompleteTextViewWrapper).getVisibility());
        assertEquals(Arrays.asList("Ana Lopez", "Ben Carter", "Chloe Kim"), names(driver.getAdapter()));

        driver.setText("Ben Carter");
        ((EditText) maine.findViewById(R.id.raNumberEditText)).setText("RA6001");
        // The button enables only once the templates are loaded; tapping earlier would do nothing.
        Await.until(((Button) maine.findViewById(R.id.takePhotosButton))::isEnabled); // the templates are in
        maine.findViewById(R.id.takePhotosButton).performClick();
        Intent pictureSet = Await.nextStartedActivity(maine);
        // The chosen driver is stored before PictureSet opens, so the new case can send it.
        assertEquals("Ben Carter", DriverPreferences.getInstance(maine).getSelectedDriverName());

        PictureSet set = Robolectric.buildActivity(PictureSet.class, pictureSet).setup().get();
        set.findViewById(R.id.done).performClick();
        // Returns the case once the store has one with this RA number. Returning null keeps Await
        // polling until it appears or time runs out.
        Map<String, Object> created = Await.until(() -> {
            synchronized (store) {
                for (Map<String, Object> c : store.cases) if ("RA6001".equals(c.get("raNumber"))) return c;
                return null;
            }
        });
        assertEquals("Ben Carter", created.get("driverNameOut"));
    }

    @Test
    public void requiredLocationOffSendsToSettingsAndOnIsReadForThePhotoStamp() {
        Maine maine = signIn("demo", "demo123");
        // location_key on makes location required for taking photos.
        PreferenceManager.getDefaultSharedPreferences(maine).edit().putBoolean("location_key", true).commit();
        LocationManager locationManager = maine.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(false);
        Button take = maine.findViewById(R.id.takePhotosButton);
        Await.until(take::isEnabled);

        take.performClick();
        // The dialog is a fragment tagged LocationDialog, shown after the tap; its negative button
        // opens the device's location settings.
        DialogFragment dialog = Await.until(() -> (DialogFragment) maine.getSupportFragmentManager().findFragmentByTag("LocationDialog"));
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Await.nextStartedActivity(maine).getAction());

        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        take.performClick();
        // With location on and permission granted, the tap registers one update request on the
        // network provider.
        assertEquals(1, shadowOf(locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(43.6591);
        fix.setLongitude(-70.2568);
        shadowOf(locationManager).simulateLocation(fix);
        // The simulated fix reaches LocationLab, which formats it for the photo stamp.
        assertEquals("lat: 43.6591, long: -70.2568", LocationLab.getInstance(maine).locationToString());
    }

    // ---- helpers ----

    /** Signs in again; screens started earlier in the test (checked or not) are set aside first. */
    private Maine signIn(String username, String password) {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // app.signIn waits for intents from its own Login and splash screens, so leftovers from
        // earlier in the test would be taken for them; the loop above drains them first.
        return (Maine) app.signIn(username, password);
    }

    private static String prefs(SharedPreferences preferences, String... keys) {
        List<String> values = new ArrayList<>();
        // A missing key gives null, which String.join writes as "null". For example, keys a and b
        // with only a="1" give "1|null".
        for (String key : keys) values.add(preferences.getString(key, null));
        return String.join("|", values);
    }

    private static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        // Each item's toString is the name shown in the suggestions.
        for (int i = 0; i < adapter.getCount(); i++) names.add(adapter.getItem(i).toString());
        return names;
    }

    private static void lookUp(Maine maine, String unitNumber) {
        Button take = maine.findViewById(R.id.takePhotosButton);
        // Waits for any earlier lookup to finish, so the tap is not ignored.
        Await.until(take::isEnabled);
        ((EditText) maine.findViewById(R.id.unit_id_textbox)).setText(unitNumber);
        take.performClick();
        // Waits again so the dialog or toast this lookup causes is already shown when the caller
        // checks.
        Await.until(take::isEnabled);
    }

    private static AlertDialog notFoundDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title check makes sure the latest dialog is the not-found one and not an earlier
        // dialog.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.vehicle_not_found),
                shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static androidx.appcompat.app.AlertDialog carDialog(Maine maine, int messageId) {
        DialogFragment fragment = Await.until(() -> {
            DialogFragment f = (DialogFragment) maine.getSupportFragmentManager().findFragmentByTag("CarDialog");
            // Returns the fragment only when its dialog exists and is showing; otherwise null
            // keeps Await polling.
            return f != null && f.getDialog() != null && f.getDialog().isShowing() ? f : null;
        });
        // The fragment's messageId argument tells which case the dialog handles: several cars or
        // none.
        assertEquals(messageId, fragment.getArguments().getInt("messageId"));
        return (androidx.appcompat.app.AlertDialog) fragment.getDialog();
    }

    /** The scanner started for a result hands back its result (null contents: cancelled). */
    private static Intent scanned(Maine maine, int resultCode, String contents) {
        // The scan is expected to have been started for a result; this takes that request.
        ShadowActivity.IntentForResult scan = shadowOf(maine).getNextStartedActivityForResult();
        Intent result = new Intent();
        // With null contents no SCAN_RESULT extra is added, as with a cancelled scan.
        if (contents != null) result.putExtra("SCAN_RESULT", contents);
        // Hands the result to Maine as if the scanner had returned it.
        shadowOf(maine).receiveResult(scan.intent, resultCode, result);
        return scan.intent;
    }
}
