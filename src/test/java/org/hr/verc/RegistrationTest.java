/*
 * Checks the registration flow end to end. openRegistration follows the Login screen's new-account
 * link and builds RegistrationActivity from the intent that link started. fill types the five form
 * fields in a fixed order. Each test then clicks Register and checks the toast, whether the
 * activity is finishing, and the server's store. The success test goes on to sign in as the new
 * user, while the refusal test covers a blank field rejected on the device and a taken username
 * rejected by the server.
 */
package org.hr.verc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.hr.damageid.R;

import org.hr.verc.registration.RegistrationActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Registration: a new account from the Login screen's link, created on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * A fresh rule per test supplies the server whose store the assertions read and the signIn
     * helper used at the end.
     */
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void newAccountFormCreatesAUserThatCanSignIn() {
        RegistrationActivity registration = openRegistration();
        fill(registration, "newbie", "newbie123", "Nora Newbie", "nora@newbie.example", "Newbie Rentals");
        registration.findViewById(R.id.registration_register).performClick();
        // The activity finishes only once the server has answered, so the test waits for that
        // before reading the toast and the store.
        Await.until(registration::isFinishing);
        assertEquals(registration.getString(R.string.registration_success), ShadowToast.getTextOfLatestToast());
        // The store is read while holding its monitor, the same object other code can synchronize
        // on when it writes.
        synchronized (app.server.store()) {
            Map<String, Object> user = app.server.store().user("newbie");
            assertEquals("Nora Newbie", user.get("fullName"));
            // The company is found through the companyId held in the user record, so this checks
            // the two records are linked, not merely both created.
            assertEquals("Newbie Rentals", app.server.store().company(user.get("companyId")).get("name"));
        }

        // Signing in with the password just chosen shows the account works, not only that it was
        // stored.
        app.signIn("newbie", "newbie123"); // lands on Maine (checked in signIn)
    }

    @Test
    public void emptyFieldIsRefusedWithoutARequestAndTheServersRefusalIsShown() {
        RegistrationActivity registration = openRegistration();
        // The blank value is the email, the fourth entry in fill's order.
        fill(registration, "newbie", "newbie123", "Nora Newbie", "", "Newbie Rentals");
        registration.findViewById(R.id.registration_register).performClick();
        assertEquals(registration.getString(R.string.registration_fill_in_all_fields), ShadowToast.getTextOfLatestToast());
        // a request keeps the button disabled until its answer
        assertTrue(registration.findViewById(R.id.registration_register).isEnabled());
        synchronized (app.server.store()) {
            // No user record for "newbie" means the blank form never reached the server.
            assertNull(app.server.store().user("newbie"));
        }

        // Cleared so the next assertion can only see a toast from the second attempt.
        ShadowToast.reset();
        // "demo" already exists in the store, as the account other tests sign in with.
        fill(registration, "demo", "other1", "Other Demo", "other@harbor.example", "Harbor Rentals");
        registration.findViewById(R.id.registration_register).performClick();
        assertEquals("The username demo is taken", Await.until(() -> ShadowToast.getTextOfLatestToast()));
        // A refused registration keeps the screen open so the form can be corrected.
        assertFalse(registration.isFinishing());
    }

    private static RegistrationActivity openRegistration() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.newAccountTextView).performClick();
        // Under Robolectric the click only records the started intent, and the new activity is
        // built from that same intent so its extras carry over.
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
    }

    private static void fill(RegistrationActivity registration, String... values) {
        int[] ids = {R.id.registration_username, R.id.registration_password, R.id.registration_full_name,
                R.id.registration_email, R.id.registration_company_name};
        // values must hold at least five entries in the order of ids; extra entries are ignored
        // and fewer throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < ids.length; i++) ((TextView) registration.findViewById(ids[i])).setText(values[i]);
    }
}
