package org.hr.verc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.widget.TextView;

import com.hr.damageid.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sign-in through the stand-in server (issue 3's test). */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void seededUserLandsOnMaineWithItsAccessKey() {
        Maine maine = (Maine) app.signIn("demo", "demo123");
        SharedPreferences myPref = maine.getSharedPreferences("myPref", 0);
        String accessKey = myPref.getString("accessKey", null);
        assertEquals("demo", app.server.store().accessKeys.get(accessKey));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStaysOnLogin() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((TextView) login.findViewById(R.id.loginUser)).setText("demo");
        ((TextView) login.findViewById(R.id.loginPass)).setText("wrong");
        login.findViewById(R.id.loginButton).performClick();
        Await.until(() -> ShadowToast.getTextOfLatestToast());
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
        assertNull(org.robolectric.Shadows.shadowOf(login).getNextStartedActivity());
        assertEquals(true, login.findViewById(R.id.loginButton).isEnabled());
    }
}
