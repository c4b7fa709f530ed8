package org.hr.verc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.hr.damageid.R;

import androidx.work.impl.WorkManagerImpl;

import org.hr.standin.StandInServer;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Each test starts as a fresh process would: the app's singletons are dropped, WorkManager and the local database
 * belong to this test's application, and the stand-in server starts from its
 * seed; it is stopped after the test.
 */
public class AppRule extends ExternalResource {

    private static final String[] SINGLETONS = {
            "org.hr.webapi.WebApiManager", "org.hr.verc.PreferenceLab", "org.hr.verc.RepositoryLab",
            "org.hr.verc.JsonHelper", "org.hr.verc.rectangledemo.RectangleManager", "org.hr.verc.location.LocationLab",
            "org.hr.verc.template.TemplateRepository", "org.hr.verc.template.TemplatePreferences",
            "org.hr.verc.car.CarRepository", "org.hr.verc.driver.DriverRepository", "org.hr.verc.driver.DriverPreferences",
            "org.hr.verc.companysettings.CompanySettingsRepository",
            "org.hr.verc.companysettings.CompanySettingsPreferences",
            "org.hr.verc.photohistory.PhotoHistoryRepository"};

    public StandInServer server;

    @Override
    protected void before() throws Throwable {
        for (String name : SINGLETONS) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                if (field.getType().getName().equals(name)) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // WorkManager and the local database are process-wide too: give them this test's application.
        for (Field field : WorkManagerImpl.class.getDeclaredFields()) {
            if (field.getType() == WorkManagerImpl.class) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        EntriesDBAdapter adapter = EntriesDBAdapter.getInstance();
        EntriesDatabaseHelper helper = new EntriesDatabaseHelper(RuntimeEnvironment.getApplication());
        for (Field field : EntriesDBAdapter.class.getDeclaredFields()) {
            field.setAccessible(true);
            if (field.getType() == EntriesDatabaseHelper.class) {
                ((EntriesDatabaseHelper) field.get(adapter)).close();
                field.set(adapter, helper);
            }
            if (field.getType() == SQLiteDatabase.class) field.set(adapter, helper.getWritableDatabase());
        }
        server = StandInServer.start();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /**
     * Signs in on the Login screen as a user would; returns the screen that follows the splash screen. Notifications
     * are allowed first, so Maine starts no permission request among the screens a test checks.
     */
    public Activity signIn(String username, String password) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((TextView) login.findViewById(R.id.loginUser)).setText(username);
        ((TextView) login.findViewById(R.id.loginPass)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        Intent splash = Await.nextStartedActivity(login);
        Activity splashScreen = Robolectric.buildActivity(classOf(splash), splash).setup().get();
        Intent next = Await.nextStartedActivity(splashScreen);
        assertEquals(Maine.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(classOf(next), next).setup().get();
    }

    @SuppressWarnings("unchecked")
    public static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
