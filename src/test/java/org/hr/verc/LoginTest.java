/*
 * Tests the Login screen's developer-mode switch and its two links. Tapping the logo five times
 * within three seconds of the first tap of a series flips the devPrefs developerMode flag and
 * shows a toast. devMode reads the flag back and tapLogo taps the logo a given number of times.
 * The links are checked only for the ACTION_VIEW intents they start.
 */
package org.hr.verc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.hr.damageid.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Login screen: developer mode, password recovery and privacy policy links. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void fiveTapsOnTheLogoToggleDeveloperModeAndMaineShowsItsDeveloperButton() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        tapLogo(login, 5);
        assertEquals("Developer mode enabled.", ShadowToast.getTextOfLatestToast());
        // The flag persists in devPrefs, where Maine reads it after sign-in.
        assertEquals(true, devMode(login));

        // With the flag on, Maine after sign-in shows its developer button.
        Maine maine = (Maine) app.signIn("demo", "demo123");
        assertEquals(View.VISIBLE, maine.findViewById(R.id.devButton).getVisibility());

        // A new Login instance reads the stored flag, so five more taps turn it off.
        Login again = Robolectric.buildActivity(Login.class).setup().get();
        tapLogo(again, 5);
        assertEquals("Developer mode disabled.", ShadowToast.getTextOfLatestToast());
        assertEquals(false, devMode(again));
    }

    @Test
    public void developerModeTapsCountOnlyWithinThreeSecondsOfTheFirstTapOfTheirSeries() throws InterruptedException {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // Starting at t=0, these five taps enable developer mode; the toast is not checked here.
        tapLogo(login, 5);
        Thread.sleep(2000);
        // At t≈2 s these taps start a new series, since the earlier one already toggled.
        tapLogo(login, 2);
        Thread.sleep(1200); // past three seconds from the first series, not from this one
        tapLogo(login, 3);
        // At t≈3.2 s the three taps are within three seconds of t≈2, so 2 + 3 = 5 taps make one
        // series and toggle the mode off.
        assertEquals("Developer mode disabled.", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        tapLogo(login, 4);
        Thread.sleep(3300);
        tapLogo(login, 1);
        // Four taps then one more 3.3 s later: the fifth tap lies outside the window and starts a
        // new series, so no toast appears and the flag stays off.
        assertNull(ShadowToast.getLatestToast());
        assertEquals(false, devMode(login));
    }

    @Test
    public void passwordRecoveryAndPrivacyPolicyOpenTheirPagesInABrowser() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.passwordRecoveryTextView).performClick();
        Intent recovery = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, recovery.getAction());
        assertEquals("https://app.vendor.example/password/forgot", recovery.getDataString());

        login.findViewById(R.id.privacyPolicyTextView).performClick();
        Intent privacy = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://www.vendor.example/privacy-policy/", privacy.getDataString());
    }

    private static void tapLogo(Login login, int times) {
        // Each tap is a separate click on the logo view, as a user would make.
        for (int i = 0; i < times; i++) login.findViewById(R.id.logoImageView).performClick();
    }

    private static boolean devMode(Login login) {
        // Defaults to false when the flag was never stored.
        return login.getSharedPreferences("devPrefs", 0).getBoolean("developerMode", false);
    }
}
