/*
 * Checks that an error inside the app reaches the server's error log. After a sign-in stores an
 * access key, the company's appAlwaysLogin setting sends the next splash start to Login. There,
 * password recovery fails because activity checks are on and nothing handles the browser intent.
 * The test then waits for the store to hold one error entry and matches its authorization,
 * message, stack trace and device fields against the key and the ANDROID_ID set up front.
 */
package org.hr.verc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.hr.damageid.R;

import org.hr.verc.splashscreen.SplashScreenActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** App log: an error in the app is posted to api/mobileLog/error, where the stand-in records it. */
@RunWith(RobolectricTestRunner.class)
public class AppLogTest {

    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void anErrorIsPostedWithItsStackTraceDeviceInfoAndTheStoredKey() {
        Context context = RuntimeEnvironment.getApplication();
        // Set before sign-in so the logged deviceInfo carries this uuid.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        DeveloperScreenTest.signIn(app);
        // Read after sign-in, since the error post is expected to send this key as "DID <key>".
        String accessKey = context.getSharedPreferences("myPref", Context.MODE_PRIVATE).getString("accessKey", null);
        // Server threads share the store, so every read or change here holds its lock.
        synchronized (app.server.store()) {
            app.server.store().company(1).put("appAlwaysLogin", true);
        }

        // Next start: the company asks for the login screen; this device has no browser for the recovery link.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The splash screen decides in the background; finishing is the sign that it has started
        // the next screen.
        Await.until(() -> splash.isFinishing());
        Login login = Robolectric.buildActivity(Login.class, DeveloperScreenTest.opened(splash, Login.class)).setup().get();
        // With activity checks on, startActivity throws ActivityNotFoundException when no activity
        // resolves the intent. Without them the recovery tap would pass silently and log nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        login.findViewById(R.id.passwordRecoveryTextView).performClick();

        // The post is asynchronous, so this polls until the store has at least one entry.
        Await.until(() -> {
            synchronized (app.server.store()) {
                return !app.server.store().errorLogs.isEmpty();
            }
        });
        synchronized (app.server.store()) {
            // Exactly one: a second post of the same error would fail here.
            assertEquals(1, app.server.store().errorLogs.size());
            assertEquals("DID " + accessKey, app.server.store().errorLogAuthorizations.get(0));
            Map<?, ?> entry = (Map<?, ?>) app.server.store().errorLogs.get(0);
            assertEquals("Exception in Login-doPasswordRecovery", entry.get("message"));
            assertTrue(entry.get("stackTrace").toString().startsWith("android.content.ActivityNotFoundException"));
            Map<?, ?> device = (Map<?, ?>) entry.get("deviceInfo");
            assertEquals("Android", device.get("platform"));
            assertEquals("1.5", device.get("appVersion"));
            assertEquals("device-7", device.get("uuid"));
        }
    }
}
