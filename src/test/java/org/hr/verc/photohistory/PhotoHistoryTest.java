/*
 * Drives the photo history screen end to end under Robolectric against the store of the server
 * held in app.server. Each test seeds photos, videos and damages into a case's lists through
 * seedPhoto and seedDamage, signs in, and opens the history from Maine through open. It then
 * checks the wheel, tabs, pager pages, view model and zoomable image. Store writes are made under
 * the store's monitor because the server reads it from its own thread. send builds raw touch
 * events that tap, drag and the pinch compose, and settle idles the main looper so that posted
 * work and gesture timeouts finish before each assertion.
 */
package org.hr.verc.photohistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.lifecycle.ViewModelProvider;

import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.ControllerListener;
import com.google.android.material.tabs.TabLayout;
import com.hr.damageid.R;

import org.hr.libs.facebookFrescoSamples.AnimatedZoomableController;
import org.hr.standin.Store;
import org.hr.verc.AppRule;
import org.hr.verc.Await;
import org.hr.verc.Checkin;
import org.hr.verc.pictureset.PictureSet;
import org.hr.verc.rectangledemo.RectangleZoomableImageView;
import org.hr.verc.rectangledemo.existingdamage.ExistingDamage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Photo history: "View photos" on Maine and "Review again" on a return PictureSet open PhotoHistoryActivity
 * on the histories and damages the stand-in holds. Fresco's pipeline fetches no network image under Robolectric, so
 * pages are checked on the request their Drawee carries; where a page needs its image, the test delivers one the way
 * the pipeline's controller does (hierarchy image, then the controller listener's onFinalImageSet).
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoHistoryTest {

    /** AppRule, plus a restart: the app's singletons are dropped again (the stand-in keeps running with its state). */
    public static class App extends AppRule {
        /**
         * Reruns only the rule's before(), with no after() in between, so a test can carry on by
         * rebuilding activities from intents it captured before the call.
         */
        void restart() throws Throwable {
            before();
        }
    }

    /**
     * JUnit applies this rule around each test method, so every test seeds its own cases before
     * signing in.
     */
    @Rule
    public final App app = new App();

    @Test
    public void viewPhotosOnMaineShowsEachCaseOfTheUnitOnTheWheel() {
        // Going out ("0"): photos at positions 6, 0 and 1, with position 1 seen damaged.
        seedPhotos(5001, "0", 1, 6, 0, 1);
        // Return ("1"): photos at positions 6 and 0, with position 0 seen damaged; the video below
        // adds position 3.
        seedPhotos(5001, "1", 0, 6, 0);
        seedVideo(5001, "1", 3);
        PhotoHistoryActivity history = open(app.signIn("demo", "demo123"), "1002", "XYZ789");

        assertEquals("1002 / XYZ789", history.unitLicenceTextView.getText().toString());
        assertEquals(0, history.sequenceWheelView.getCurrentItem()); // the latest case side first
        assertEquals("Return case #5001", history.caseNumberTextView.getText().toString());
        assertEquals(7, history.tabLayout.getTabCount()); // one tab per position of template 11
        assertEquals(1, damageMarkedTab(history)); // Front (position 0, order 1) was marked on return
        // The first page is tab 0, which shows position 6 here; its request URI is read from the
        // Drawee controller's string form.
        assertTrue(currentPage(history).zoomableDraweeView.getController().toString().contains("damagecase.s3.amazonaws.com/5001/1/6.jpg"));

        // Tab 4 holds position 3, which was seeded with format 2, so the page shows the VideoView
        // instead of the Drawee.
        history.tabLayout.getTabAt(4).view.performClick(); // Rear: a video on return
        settle();
        PhotoHistoryFragment rear = currentPage(history);
        assertEquals(View.VISIBLE, rear.videoView.getVisibility());
        assertEquals(View.GONE, rear.zoomableDraweeView.getVisibility());
        // The path is the bucket host followed by the key that seedPhoto built, "5001/1/3.mp4".
        assertEquals("https://damagecase.s3.amazonaws.com/5001/1/3.mp4", shadowOf((VideoView) rear.videoView).getVideoPath());

        // Dragging upward by the wheel's whole height moves it one item, from the return side to
        // the going-out side, which relabels the case and re-marks the tabs.
        drag(history.sequenceWheelView, history.sequenceWheelView.getHeight() - 1, 0); // turn to the older item
        assertEquals(1, history.sequenceWheelView.getCurrentItem());
        assertEquals("Going-out case #5001", history.caseNumberTextView.getText().toString());
        // damageMarkedTab also fails if more than one tab is marked, so this shows the return
        // marker moved from tab 1 to tab 2.
        assertEquals(2, damageMarkedTab(history)); // Passenger front (position 1) was marked going out
        history.tabLayout.getTabAt(1).view.performClick();
        settle();
        assertTrue(currentPage(history).zoomableDraweeView.getController().toString().contains("damagecase.s3.amazonaws.com/5001/0/0.jpg"));

        history.closeImageView.performClick();
        assertTrue(history.isFinishing());
    }

    @Test
    public void eachCaseSideHasItsPagesWithTheUnfixedDamagesOfTheirPosition() {
        // marked is -1, so no photo carries the seen flag; position 7 lies outside template 11's
        // seven positions.
        seedPhotos(5001, "0", -1, 0, 1, 7); // going out with an extra photo (Other 1)
        seedPhotos(5001, "1", -1, 0);
        // Each seeded damage is told apart by its x value alone, since seedDamage returns an
        // ExistingDamage with only x set.
        ExistingDamage outFront = seedDamage(5001, "0", 0, 100, 0);
        // fixed = 1, so this damage at x 200 must be missing from every list below.
        seedDamage(5001, "0", 0, 200, 1); // fixed since
        ExistingDamage outPassFront = seedDamage(5001, "0", 1, 300, 0);
        ExistingDamage returnFront = seedDamage(5001, "1", 0, 400, 0);
        PhotoHistoryActivity history = open(app.signIn("demo", "demo123"), "1002", null);
        // ViewModelProvider keyed on the activity returns the same instance the activity fills.
        PhotoHistoryViewModel model = new ViewModelProvider(history).get(PhotoHistoryViewModel.class);

        // The wheel starts on the return side, so index 1 (Front) holds only the return damage at
        // x 400.
        assertEquals(List.of(returnFront.x), xs(model.getPhotoHistory(1).damages)); // return, Front
        assertEquals(List.of(), xs(model.getPhotoHistory(2).damages));
        assertEquals(7, history.tabLayout.getTabCount()); // the template's positions
        // Turning to the going-out side rebuilds the model's histories and the tabs for that side.
        drag(history.sequenceWheelView, history.sequenceWheelView.getHeight() - 1, 0);
        assertEquals(8, history.tabLayout.getTabCount()); // and a tab for the extra photo
        // The extra photo takes index 7, after the seven template positions, and carries its full
        // URL.
        assertEquals("https://damagecase.s3.amazonaws.com/5001/0/7.jpg", model.getPhotoHistory(7).photo);
        assertEquals(BitmapDrawable.class, iconClass(history, 7)); // its icon generated
        // Only x 100 remains, because the damage at x 200 on the same side and position is fixed.
        assertEquals(List.of(outFront.x), xs(model.getPhotoHistory(1).damages)); // going out, Front
        assertEquals(List.of(outPassFront.x), xs(model.getPhotoHistory(2).damages)); // going out, Passenger front
        assertEquals(List.of(), xs(model.getPhotoHistory(0).damages)); // Dashboard: no photo, no damage
    }

    @Test
    public void noHistoriesOrAFailedRequestShowAMessageAndClose() throws Exception {
        // Unit 1001 has no seeded photos, so its history request comes back empty.
        Activity maine = app.signIn("demo", "demo123");
        assertMessageAndClosed(maine, "1001", "No photos to view here!");
        // The store is shared with the server thread, hence the lock around the change.
        synchronized (app.server.store()) {
            // With no access keys left, the session token the app holds is rejected and the
            // history request fails.
            app.server.store().accessKeys.clear(); // the server has ended the session
        }
        assertMessageAndClosed(maine, "1002", "There was an error!");
        // With the server stopped, the connection itself fails and shows the same message as a
        // rejected request.
        app.server.stop();
        assertMessageAndClosed(maine, "1002", "There was an error!");
    }

    @Test
    public void tapTogglesTheOverlayAndDamageCirclesFollowTheZoom() {
        // Return photos at positions 6 and 0 with no seen flag; tab 1 shows position 0.
        seedPhotos(5001, "1", -1, 6, 0);
        seedDamage(5001, "1", 0, 500, 0); // at (500, 600) of a 2000 x 1200 photo, radius 100
        PhotoHistoryActivity history = open(app.signIn("demo", "demo123"), "1002", null);
        history.tabLayout.getTabAt(1).view.performClick();
        settle();
        RectangleZoomableImageView view = currentPage(history).zoomableDraweeView;
        AnimatedZoomableController zoom = (AnimatedZoomableController) view.getZoomableController();

        // Each single tap flips otherUi, so two taps bring it back to VISIBLE.
        tap(view, 100, 100);
        assertEquals(View.GONE, history.otherUi.getVisibility());
        tap(view, 100, 100);
        assertEquals(View.VISIBLE, history.otherUi.getVisibility());

        // The scale factor ends as the view height over the fitted image height, so a value above
        // 1.5 means the fitted image first filled less than two thirds of the height.
        deliverImage(view, 400, 200); // wide: fitted with empty space above and below, then zoomed to fill the height
        assertEquals(view.getHeight(), view.computeVerticalScrollRange(), 1);
        assertTrue(zoom.getScaleFactor() > 1.5f);
        assertCircleFollows(view, zoom);

        // Two down/up pairs 80 ms apart fall within the double-tap timeout, unlike tap(), which
        // settles for a second between them.
        long t = SystemClock.uptimeMillis(); // a double tap zooms back out
        send(view, t, MotionEvent.ACTION_DOWN, 150, 150);
        send(view, t + 10, MotionEvent.ACTION_UP, 150, 150);
        send(view, t + 80, MotionEvent.ACTION_DOWN, 150, 150);
        send(view, t + 90, MotionEvent.ACTION_UP, 150, 150);
        assertEquals(1f, zoom.getScaleFactor(), 0.01f);
        assertCircleFollows(view, zoom);

        // The pinch starts at scale 1; the expected 1.5 equals the last move's spread, 300 px (10
        // to 310), over the first move's, 200 px (60 to 260), not over the 160 px of the initial
        // press.
        float y = view.getHeight() / 2f; // a pinch from 160 px to 300 px apart
        send(view, t + 500, MotionEvent.ACTION_DOWN, 80, y);
        // POINTER_DOWN combined with index 1 shifted into the action bits announces the second
        // finger; the event carries both pointers.
        send(view, t + 510, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, y, 240, y);
        send(view, t + 520, MotionEvent.ACTION_MOVE, 60, y, 260, y);
        send(view, t + 530, MotionEvent.ACTION_MOVE, 10, y, 310, y);
        // The second finger lifts first with both pointers present, then ACTION_UP ends the
        // gesture with the first alone.
        send(view, t + 540, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, y, 310, y);
        send(view, t + 550, MotionEvent.ACTION_UP, 10, y);
        assertEquals(1.5f, zoom.getScaleFactor(), 0.01f);
        assertCircleFollows(view, zoom);
    }

    @Test
    public void reviewAgainAfterARestartShowsTheTemplatesIconsAndGeneratesTheMissingOne() throws Throwable {
        // Case 5001 is switched to template 12 before the app loads its templates.
        synchronized (app.server.store()) {
            app.server.store().caseByNumber(5001).put("templateId", 12);
        }
        // Going-out photos at positions 6, 0 and 3 and at 7, the Odometer position that has no
        // icon.
        seedPhotos(5001, "0", -1, 6, 0, 3, 7);
        Activity maine = app.signIn("demo", "demo123");
        Spinner templates = maine.findViewById(R.id.templateSpinner);
        // The spinner is filled asynchronously; selecting before both templates arrive would pick
        // the wrong one.
        Await.until(() -> templates.getCount() == 2);
        templates.setSelection(1); // "Quick check": Dashboard, Front, Rear and the custom Odometer without an icon
        ((TextView) maine.findViewById(R.id.unit_id_textbox)).setText("1002");
        // Unit 1002 is already out, so Take photos leads to Checkin, which starts the return
        // PictureSet.
        maine.findViewById(R.id.takePhotosButton).performClick();
        Checkin checkin = Robolectric.buildActivity(Checkin.class, Await.nextStartedActivity(maine)).setup().get();
        checkin.findViewById(R.id.radio_yes).performClick();
        checkin.findViewById(R.id.continueButton).performClick();
        // This intent is kept across the restart and replayed to rebuild PictureSet.
        Intent returnSet = Await.nextStartedActivity(checkin);

        app.restart(); // the process is gone; Android brings the return picture set back
        // Only the intent survives, so PictureSet has to restore its case from it after the
        // restart.
        PictureSet pictureSet = Robolectric.buildActivity(PictureSet.class, returnSet).setup().get();
        pictureSet.findViewById(R.id.review_again).performClick();
        PhotoHistoryActivity history = Robolectric.buildActivity(PhotoHistoryActivity.class, Await.nextStartedActivity(pictureSet))
                .setup().get();
        // otherUi turns visible only once the histories have loaded.
        Await.until(() -> history.otherUi.getVisibility() == View.VISIBLE);

        // Template 12 has four positions, so four tabs: Dashboard, Front, Rear and Odometer.
        assertEquals(4, history.tabLayout.getTabCount());
        assertEquals(BitmapDrawable.class, iconClass(history, 3)); // Odometer: generated
        // Tabs 0 to 2 have icon URLs; each is awaited in turn, with t as the effectively final
        // copy the lambda needs.
        for (int tab = 0; tab < 3; tab++) {
            int t = tab;
            Await.until(() -> {
                ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS); // Picasso batches its deliveries
                return tabIcon(history, t) != null; // loaded by Picasso from the template's icon URL
            });
        }
    }

    // ---- helpers ----

    private PhotoHistoryActivity open(Activity maine, String unit, String plate) {
        ((TextView) maine.findViewById(R.id.unit_id_textbox)).setText(unit);
        ((TextView) maine.findViewById(R.id.license_plate_textbox)).setText(plate);
        // The button becomes enabled asynchronously after the unit lookup, and a click before that
        // would start nothing.
        View viewPhotos = maine.findViewById(R.id.viewPhotosButton);
        Await.until(viewPhotos::isEnabled);
        viewPhotos.performClick();
        // Robolectric does not launch the started activity, so it is built from the captured
        // intent.
        Intent intent = Await.nextStartedActivity(maine);
        PhotoHistoryActivity history = Robolectric.buildActivity(PhotoHistoryActivity.class, intent).setup().get();
        // Either outcome ends the wait: loaded histories show otherUi, while an empty or failed
        // request finishes the activity.
        Await.until(() -> history.otherUi.getVisibility() == View.VISIBLE || history.isFinishing());
        settle();
        return history;
    }

    /**
     * Clearing earlier toasts makes the latest one belong to this open.
     */
    private void assertMessageAndClosed(Activity maine, String unit, String message) {
        ShadowToast.reset();
        PhotoHistoryActivity history = open(maine, unit, null);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertTrue(history.isFinishing());
    }

    private static void settle() {
        // Advances the main looper's clock by one second and runs every task due by then,
        // including delayed animations and gesture timeouts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static PhotoHistoryFragment currentPage(PhotoHistoryActivity history) {
        // Relies on instantiateItem handing back the fragment already created for the current
        // position instead of a new one.
        return (PhotoHistoryFragment) history.viewPager.getAdapter().instantiateItem(history.viewPager, history.viewPager.getCurrentItem());
    }

    /** The only tab whose damage marker shows, or -1. */
    private static int damageMarkedTab(PhotoHistoryActivity history) {
        // Stays -1 when no marker shows; a second visible marker fails the assertion.
        int marked = -1;
        for (int i = 0; i < history.tabLayout.getTabCount(); i++) {
            if (history.tabLayout.getTabAt(i).getCustomView().findViewById(R.id.damageBackgroundView).getVisibility() == View.VISIBLE) {
                assertEquals(-1, marked);
                marked = i;
            }
        }
        return marked;
    }

    private static Object tabIcon(PhotoHistoryActivity history, int tab) {
        TabLayout.Tab t = history.tabLayout.getTabAt(tab);
        // null until the tab's icon has been set, which is what the Picasso wait polls for.
        return ((ImageView) t.getCustomView().findViewById(R.id.tabIconImageView)).getDrawable();
    }

    private static Class<?> iconClass(PhotoHistoryActivity history, int tab) {
        Object icon = tabIcon(history, tab);
        // Null-safe, so a tab without an icon yields null rather than throwing.
        return icon == null ? null : icon.getClass();
    }

    private static List<Float> xs(List<ExistingDamage> damages) {
        List<Float> xs = new ArrayList<>();
        for (ExistingDamage d : damages) xs.add(d.x);
        return xs;
    }

    /** A drag over the wheel, released after the wheel has settled. */
    private static void drag(View view, float fromY, float toY) {
        // Three steps 300 ms apart make a slow drag, and the settle after the release lets the
        // wheel finish snapping to its item.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        send(view, t, MotionEvent.ACTION_DOWN, x, fromY);
        send(view, t + 300, MotionEvent.ACTION_MOVE, x, (fromY + toY) / 2);
        send(view, t + 600, MotionEvent.ACTION_MOVE, x, toY);
        send(view, t + 900, MotionEvent.ACTION_UP, x, toY);
        settle();
    }

    /**
     * Down and up 10 ms apart, well inside the tap timeout.
     */
    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        send(view, t, MotionEvent.ACTION_DOWN, x, y);
        send(view, t + 10, MotionEvent.ACTION_UP, x, y);
        settle(); // past the double-tap timeout: a single tap
    }

    /** One touch event with one pointer per (x, y) pair. */
    private static void send(View view, long time, int action, float... xy) {
        // Pointers are read in (x, y) pairs; an odd trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow array order, so pointer 1 is the one the POINTER_DOWN and
            // POINTER_UP actions name.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The down time is the event time rounded down to a multiple of 100000 ms, so the events
        // of one gesture share it; for example, 123456 gives 100000.
        MotionEvent event = MotionEvent.obtain(time - (time % 100000), time, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool once dispatched, so the view must not keep it.
        event.recycle();
    }

    /** What the pipeline's controller does with a final image: into the hierarchy, then onFinalImageSet. */
    @SuppressWarnings("unchecked")
    private static void deliverImage(RectangleZoomableImageView view, int width, int height) {
        // Progress 1f with immediate true puts the final image in place without a fade.
        view.getHierarchy().setImage(new BitmapDrawable(view.getResources(), Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)), 1f, true);
        try {
            // The controller's listener getter is not public, hence the reflection and
            // setAccessible.
            Method listener = AbstractDraweeController.class.getDeclaredMethod("getControllerListener");
            listener.setAccessible(true);
            ((ControllerListener<Object>) listener.invoke(view.getController())).onFinalImageSet("history", null, null);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure fails the test rather than leaving the image half delivered.
            throw new AssertionError(e);
        }
        // Lets the view apply the zoom it sets up when the final image arrives.
        settle();
    }

    /** The one damage is drawn where the zoom puts its point of the photo, its radius scaled with it. */
    private static void assertCircleFollows(RectangleZoomableImageView view, AnimatedZoomableController zoom) {
        // Drawing into a canvas of the view's size records each drawCircle call on the
        // ShadowCanvas.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        // Exactly one circle, for the single seeded damage.
        assertEquals(1, shadow.getCirclePaintHistoryCount());
        ShadowCanvas.CirclePaintHistoryEvent circle = shadow.getDrawnCircle(0);
        // The damage centre in relative image coordinates: 500 / 2000 = 0.25 across and 600 / 1200
        // = 0.5 down.
        PointF expected = zoom.mapImageToView(new PointF(500f / 2000, 600f / 1200));
        assertEquals(expected.x, circle.centerX, 0.5f);
        assertEquals(expected.y, circle.centerY, 0.5f);
        // A point the radius (100 px) to the right, 600 / 2000 = 0.3 across; its horizontal
        // distance in view pixels is the expected drawn radius.
        PointF edge = zoom.mapImageToView(new PointF(600f / 2000, 600f / 1200));
        assertEquals(edge.x - expected.x, circle.radius, 0.5f);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Keys and values alternate; LinkedHashMap keeps their order, and an odd count throws on
        // the missing value.
        for (int k = 0; k < keysAndValues.length; k += 2) m.put((String) keysAndValues[k], keysAndValues[k + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> caseList(int caseNumber, String name) {
        // Returns the store's live list, so adding to it changes what the server serves; callers
        // hold the store lock.
        return (List<Map<String, Object>>) app.server.store().caseByNumber(caseNumber).get(name);
    }

    /** Photos uploaded for a case side, as the stand-in's upload handler stores them; marked: the position seen damaged, or -1. */
    private void seedPhotos(int caseNumber, String ba, int marked, int... positions) {
        // Only the marked position gets the seen flag; -1 matches no position.
        for (int position : positions) seedPhoto(caseNumber, ba, position, 1, position == marked);
    }

    private void seedVideo(int caseNumber, String ba, int position) {
        // Format 2 is the video format: the key ends in .mp4 and the photo is never marked seen.
        seedPhoto(caseNumber, ba, position, 2, false);
    }

    private void seedPhoto(int caseNumber, String ba, int position, int format, boolean seen) {
        Store store = app.server.store();
        synchronized (store) {
            // For example, case 5001, side "1", position 3, format 2 gives "5001/1/3.mp4".
            String key = caseNumber + "/" + ba + "/" + position + (format == 2 ? ".mp4" : ".jpg");
            // A one-byte object under the key, so the bucket holds something at every seeded path.
            store.s3Objects.put(key, new byte[]{(byte) position});
            // The id is 900 plus the list size, so the ids in a case run 900, 901 and on in the
            // order seeded.
            caseList(caseNumber, "photos").add(map("id", 900 + caseList(caseNumber, "photos").size(), "ba", ba, "position", position,
                    "format", format, "key", key, "see", seen, "date", System.currentTimeMillis()));
        }
    }

    /** A damage on a 2000 x 1200 photo, as the upload handler stores it; returns what the app should get. */
    private ExistingDamage seedDamage(int caseNumber, String ba, int position, int x, int fixed) {
        synchronized (app.server.store()) {
            caseList(caseNumber, "damages").add(map("ba", ba, "position", position, "x", x, "y", 600, "r", 100, "damageType", 1,
                    "damageComment", "", "photoWidth", 2000, "photoHeight", 1200, "fixed", fixed));
        }
        // Only x is set, which is all xs() compares.
        ExistingDamage damage = new ExistingDamage();
        damage.x = x;
        return damage;
    }
}
