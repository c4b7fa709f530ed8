/*
 * Exercises the settings screen as a user would. click finds a preference row in
 * MainSettingsFragment's list by its shown title and taps it, and choose picks an entry in the
 * list dialog that tap opened. Both idle the main looper so the fragment and its dialog catch up.
 * The first test goes through every setting, checking the stored defaults, the applied locale, the
 * requested permission and the keyboard type, and then logs out. The second test checks that the
 * Wi-Fi-only switch becomes an unmetered network constraint on the queued sync work.
 */
package org.hr.verc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.hr.damageid.R;

import org.hr.model.CaseDataSet;
import org.hr.verc.unsyncedcases.SyncActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.Executors;

/** Settings: Maine's settings button → AppSettings with MainSettingsFragment. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class SettingsTest {

    @Rule
    public final AppRule app = new AppRule();

    /**
     * Each test assigns this before calling click or choose, since both read from it.
     */
    private AppSettings settings;

    @Test
    public void eachSettingShowsAndPersistsLocationAsksPermissionLanguageAppliesLogOutClearsState() {
        Maine maine = DeveloperScreenTest.signIn(app);
        maine.findViewById(R.id.settingsButton).performClick();
        settings = Robolectric.buildActivity(AppSettings.class, DeveloperScreenTest.opened(maine, AppSettings.class)).setup().get();

        click("Require location");
        // Switching location on has to ask for the coarse location permission.
        assertTrue(Arrays.asList(shadowOf(settings).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_COARSE_LOCATION));
        // This switch starts on, so the click turns it off (checked below with a fallback of
        // true).
        click("Numeric keyboard for unit number");
        click("Upload over Wi-Fi only");
        click("Photo quality");
        choose("90");
        click("Language");
        choose("en");

        // Each key is read with the opposite of its expected value as fallback, so an assertion
        // fails if the key was never written.
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(settings);
        assertEquals(true, defaults.getBoolean("location_key", false));
        assertEquals(false, defaults.getBoolean("num_keyboard", true));
        assertEquals(true, defaults.getBoolean("wifi_only", false));
        assertEquals("90", defaults.getString("photo_compression", null));
        assertEquals("en", defaults.getString("app_language", null));
        // Choosing a language must also change the app-wide locale, not only the stored string.
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags());

        Maine again = Robolectric.buildActivity(Maine.class).setup().get();
        // A Maine built after the change uses a plain text keyboard for the unit number because
        // the numeric option is now off.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((TextView) again.findViewById(R.id.unit_id_textbox)).getInputType());
        for (Maine screen : new Maine[]{maine, again}) { // their templates are stored before the log out clears them
            Await.until(((Button) screen.findViewById(R.id.takePhotosButton))::isEnabled);
        }

        click("Log out");
        Intent login = DeveloperScreenTest.opened(settings, Login.class);
        // Log out opens Login as a new task that clears the old one, so the settings and Maine
        // screens leave the back stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        // Each of these four files must be empty after log out, and the name is passed as the
        // assertion message to show which one was not cleared.
        for (String name : new String[]{"myPref", "company_settings_preferences", "driver_preferences", "template_preferences"}) {
            assertEquals(name, 0, settings.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().size());
        }
    }

    @Test
    public void wifiOnlyMakesTheUploadWaitForAnUnmeteredNetwork() throws Exception {
        Maine maine = DeveloperScreenTest.signIn(app);
        // Built without an intent, since only the Wi-Fi preference matters here.
        settings = Robolectric.buildActivity(AppSettings.class).setup().get();
        click("Upload over Wi-Fi only");
        CaseDataSet pending = new CaseDataSet("1", "5001", "0", "XYZ789", "Ford Focus", "0", "key", "0", null);

        SyncActivity.start(maine, pending);
        // The sync screen is built from the intent start produced, and after this the work tagged
        // SyncCaseWorker is expected to exist.
        Robolectric.buildActivity(SyncActivity.class, DeveloperScreenTest.opened(maine, SyncActivity.class)).setup();
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(maine);
        WorkInfo work = workManager.getWorkInfosByTag("SyncCaseWorker").get().get(0);
        // The WorkSpec is read on its own thread, off the main thread where Room disallows queries
        // by default.
        WorkSpec spec = Executors.newSingleThreadExecutor().submit(
                () -> workManager.getWorkDatabase().workSpecDao().getWorkSpec(work.getId().toString())).get();
        assertEquals(NetworkType.UNMETERED, spec.constraints.getRequiredNetworkType());
        // Cancelled so the queued work does not outlive this test.
        workManager.cancelAllWork();
    }

    /** Taps the row of the setting with this title, as a user would. */
    private void click(String title) {
        // Idling first lets rows changed by the previous click or dialog be laid out before they
        // are searched.
        ShadowLooper.idleMainLooper();
        RecyclerView list = ((MainSettingsFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container)).getListView();
        // Only rows currently attached to the list are searched, so a setting scrolled out of view
        // would not be found; the h900dp qualifier gives the rows room.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView titleView = list.getChildAt(i).findViewById(android.R.id.title);
            if (titleView.getText().toString().equals(title)) {
                list.getChildAt(i).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // A title that is not shown fails the test instead of being skipped silently.
        throw new AssertionError("no setting shown with the title " + title);
    }

    /** Picks the entry with this value in the list dialog the last click opened. */
    private void choose(String value) {
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ListView items = ((AlertDialog) dialog.getDialog()).getListView();
        // "en" selects the language values and any other value selects the photo-quality values.
        String[] values = settings.getResources().getStringArray(
                value.equals("en") ? R.array.app_language_values : R.array.photo_compression_values);
        // The dialog rows are taken to follow the order of the values array, so the index found
        // there is the row to tap.
        int at = Arrays.asList(values).indexOf(value);
        items.performItemClick(items.getChildAt(at), at, at);
        ShadowLooper.idleMainLooper();
    }
}
