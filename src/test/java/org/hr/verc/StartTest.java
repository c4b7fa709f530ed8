/*
 * Checks where SplashScreenActivity sends the user. nextScreenOfSplash builds the splash and
 * returns the class name of the activity it starts. storeAccessKey plants a key both in the
 * server's accessKeys map and in myPref, the way an earlier sign-in leaves it. The tests vary the
 * stored key and the company's appAlwaysLogin flag, then check the route taken and the company
 * settings saved on the device.
 */
package org.hr.verc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.hr.verc.companysettings.CompanySettingsPreferences;
import org.hr.verc.splashscreen.SplashScreenActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Start: the splash screen routes to Login or Maine. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final AppRule app = new AppRule();


    @Test
    public void withoutAccessKeyTheSplashScreenOpensLogin() {
        // With no access key in myPref the splash goes straight to Login.
        assertEquals(Login.class.getName(), nextScreenOfSplash());
    }

    @Test
    public void storedKeyOfCompanyNotAlwaysAskingLoginOpensMaineAndSavesTheCompanySettings() {
        // The company of "ra" uses RA numbers and drivers, as the checks below show.
        storeAccessKey("ra");
        assertEquals(Maine.class.getName(), nextScreenOfSplash());
        CompanySettingsPreferences settings = CompanySettingsPreferences.getInstance(context());
        assertTrue(settings.getUsesRaNumber());
        assertTrue(settings.isUsesDrivers());
        SharedPreferences saved = context().getSharedPreferences(CompanySettingsPreferences.PREFERENCE_NAME, 0);
        // The fallback of true makes this fail unless false was actually saved.
        assertEquals(false, saved.getBoolean("appAlwaysLogin", true));
    }

    @Test
    public void loginIsAskedForWhenTheCompanyAlwaysWantsItOrTheKeyIsRefusedButNotRightAfterSignIn() {
        // A key the server never issued is refused, which sends the user to Login.
        context().getSharedPreferences("myPref", 0).edit().putString("accessKey", "expired").commit();
        assertEquals(Login.class.getName(), nextScreenOfSplash());

        synchronized (app.server.store()) {
            // Company 1 is the one whose flag then applies to demo below.
            app.server.store().company(1).put("appAlwaysLogin", true);
        }
        storeAccessKey("demo");
        assertEquals(Login.class.getName(), nextScreenOfSplash());
        SharedPreferences saved = context().getSharedPreferences(CompanySettingsPreferences.PREFERENCE_NAME, 0);
        // The company settings are saved even though the route is Login.
        assertEquals(true, saved.getBoolean("appAlwaysLogin", false));

        app.signIn("demo", "demo123"); // the splash screen after a fresh sign-in opens Maine (checked in signIn)
    }

    /** A key the server handed out earlier to this user, kept as a previous sign-in leaves it. */
    private void storeAccessKey(String username) {
        synchronized (app.server.store()) {
            app.server.store().accessKeys.put("stored-key-" + username, username);
        }
        // commit, not apply, so the key is written before the splash is built and reads it.
        context().getSharedPreferences("myPref", 0).edit().putString("accessKey", "stored-key-" + username).commit();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private String nextScreenOfSplash() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The splash's next screen is awaited, since it is chosen only after the server answers.
        Intent next = Await.nextStartedActivity(splash);
        return next.getComponent().getClassName();
    }
}
