/*
 * Resolves the launcher activity through the package manager and builds it with Robolectric.
 * follow then repeatedly takes the next intent a screen starts and builds that activity. show
 * gathers visible texts recursively from the decor view and draws the view into a bitmap. The
 * sign-in branch fills the two login fields, clicks the button and follows twice.
 */
package org.hr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.hr.standin.StandInServer;
import org.hr.verc.AppRule;
import org.hr.verc.Await;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start example (not a test of a job): launches the manifest's launcher activity under Robolectric with the
 * stand-in server running, follows the screen it opens, prints that screen with its visible texts and writes a PNG
 * of it to target/start-screen.png. With -Dstart.user=... -Dstart.password=... it then signs in on the Login screen
 * and shows the screen that follows (target/start-screen-2.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Started before any activity is built, so the server is running when the first screens
        // are created.
        StandInServer.start();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) throws when the manifest declares no launcher activity; with several, the first
        // match is used.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // The launcher activity itself is not shown: follow waits for the activity it starts and
        // shows that one.
        Activity screen = follow(Robolectric.buildActivity(AppRule.classOf(main), main).setup().get());
        show(screen, "start-screen.png");
        String user = System.getProperty("start.user");
        if (user != null) {
            ((TextView) screen.findViewById(com.hr.damageid.R.id.loginUser)).setText(user);
            ((TextView) screen.findViewById(com.hr.damageid.R.id.loginPass)).setText(System.getProperty("start.password", ""));
            screen.findViewById(com.hr.damageid.R.id.loginButton).performClick();
            // follow is applied twice, so the picture shows the second activity started after the
            // click, counting from the Login screen.
            show(follow(follow(screen)), "start-screen-2.png");
        }
    }

    private static Activity follow(Activity from) {
        Intent next = Await.nextStartedActivity(from);
        // setup() runs each new activity through create, start and resume before it is inspected.
        return (Activity) Robolectric.buildActivity(AppRule.classOf(next), next).setup().get();
    }

    private static void show(Activity screen, String png) throws Exception {
        View root = screen.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : texts) System.out.println("  " + text);
        // Uses the decor view's laid-out size; the NATIVE graphics mode on the class is what gives
        // the drawing real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must exist or
        // FileOutputStream throws.
        File file = new File("target", png);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Empty text falls back to the hint so blank input fields still list their label; the
            // hint may be null, hence the check below.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) texts.add(view.getClass().getSimpleName() + ": " + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
