/*
 * Drives the Login screen. loginWith builds the screen, types a username and password and clicks
 * sign in, returning without waiting. The tests then check what a successful answer stores on the
 * device, that empty fields are refused before any request, and that a server refusal is shown in
 * place. The success test also follows the splash intent on to Maine and reopens Login to see
 * which field is remembered.
 */
package org.hr.verc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.TextView;

import com.hr.damageid.R;

import org.hr.libs.ObscuredSharedPreferences;
import org.hr.verc.template.TemplateModel;
import org.hr.verc.template.TemplatePreferences;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sign-in: sign in on the Login screen through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void seededUserLandsOnMaineThroughTheSplashScreenWithItsStoredState() {
        Login login = loginWith("demo", "demo123");
        // The first screen after a successful sign-in is the splash, and its intent is awaited
        // because the answer does not arrive at once.
        Intent splash = Await.nextStartedActivity(login);

        SharedPreferences myPref = login.getSharedPreferences("myPref", 0);
        synchronized (app.server.store()) {
            // The stored key must be one the server issued, and the server's accessKeys map must
            // tie it to demo.
            assertEquals("demo", app.server.store().accessKeys.get(myPref.getString("accessKey", null)));
        }
        assertEquals("demo", myPref.getString("username", null));
        assertEquals("Dana Demo", myPref.getString("fullName", null));
        assertEquals("7", myPref.getString("photoVersion", null));
        // The template comes from the sign-in answer, and its name carries the same 7 as the
        // stored photoVersion.
        TemplateModel template = TemplatePreferences.getInstance(login).getTemplateModel();
        assertEquals("Damage Inspection - 7", template.name);
        assertEquals(7, template.positions.size());

        SharedPreferences raw = login.getSharedPreferences("securePref", 0);
        // The password and the two cloud keys must not appear as plain text in any raw value of
        // securePref.
        String[] secrets = {"demo123", "AKIASTANDINHARBOR001", "harborStandInSecretKey0000000000000000001"};
        for (Object value : raw.getAll().values()) {
            for (String secret : secrets) assertFalse(String.valueOf(value).contains(secret));
        }
        // Read through ObscuredSharedPreferences, the two keys come back intact, so they are
        // stored in a changed form rather than dropped.
        SharedPreferences secure = new ObscuredSharedPreferences(login, raw);
        assertEquals(secrets[1], secure.getString("awsAccessKeyId", null));
        assertEquals(secrets[2], secure.getString("awsSecretAccessKey", null));

        // The splash screen built from its own intent must forward to Maine.
        Intent next = Await.nextStartedActivity(Robolectric.buildActivity(AppRule.classOf(splash), splash).setup().get());
        assertEquals(Maine.class.getName(), next.getComponent().getClassName());

        Login again = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals("demo", ((TextView) again.findViewById(R.id.loginUser)).getText().toString());
        // the password is not kept on the device
        assertEquals("", ((TextView) again.findViewById(R.id.loginPass)).getText().toString());
    }

    @Test
    public void emptyUsernameOrPasswordIsRefusedWithoutARequest() {
        // Each pair leaves one field empty, and toasts are reset every round so an earlier round's
        // toast cannot pass the check.
        for (String[] entered : new String[][]{{"", "demo123"}, {"demo", ""}}) {
            ShadowToast.reset();
            Login login = loginWith(entered[0], entered[1]);
            assertEquals(login.getString(R.string.enter_correct_username_pwd), ShadowToast.getTextOfLatestToast());
            // a request keeps the button disabled and "Signing in…" until its answer
            Button button = login.findViewById(R.id.loginButton);
            assertEquals(true, button.isEnabled());
            assertEquals(login.getString(R.string.sign_in), button.getText().toString());
        }
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStaysOnLogin() {
        Login login = loginWith("demo", "wrong");
        // The test waits for any toast to appear, then requires it to be the server's message.
        Await.until(() -> ShadowToast.getTextOfLatestToast());
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
        // Nothing was started, so the user stays on Login.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(true, login.findViewById(R.id.loginButton).isEnabled());
    }

    /**
     * Returns straight after the click; each caller waits for whatever outcome it expects.
     */
    private static Login loginWith(String username, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((TextView) login.findViewById(R.id.loginUser)).setText(username);
        ((TextView) login.findViewById(R.id.loginPass)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }
}
