package org.hr.verc;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.hr.verc.splashscreen.SplashScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutAccessKeyTheSplashScreenOpensLogin() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = Await.nextStartedActivity(splash);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
    }
}
