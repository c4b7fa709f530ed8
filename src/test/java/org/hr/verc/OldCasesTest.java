/*
 * Robolectric tests that sign in, open the old-cases list and then PictureFlipper's side-by-side
 * screen, all against the in-process server reached through app.server.store(). Each test first
 * seeds that store inside a synchronized block on it, then drives screens through the helpers:
 * openOldCases signs in, taps the button, opens the list with show and waits for rows. Screens and
 * assertions share the "myPref" SharedPreferences, into which a tapped row writes the case's
 * lookup. Because the server answers only under the store's lock, a test can hold that lock to
 * keep a request open while it checks the screen in the meantime.
 */
package org.hr.verc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.hr.damageid.R;

import org.hr.model.PhotoPositions;
import org.hr.verc.unsyncedcases.SyncActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Old cases, opening a case and the side-by-side screen, through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OldCasesTest {

    @Rule
    public final AppRule app = new AppRule();

    /**
     * 5003 and 5004 both belong to car 1, which shows as unit 1001; 5001 is already in the store
     * and shows as unit 1002. addCase gives 5004 a later dateOut than 5003, so the expected order
     * 5004, 5003, 5001 matches both falling dateOut and falling case number.
     */
    @Test
    public void oldCasesListsTheServersCasesSearchesByUnitAndRefreshes() {
        synchronized (app.server.store()) {
            addCase(5003, 1, 1, true);
            addCase(5004, 1, 2, false);
        }
        OldCasesActivity oldCases = openOldCases();
        assertEquals("[5004 1001, 5003 1001, 5001 1002]", rows(oldCases).toString());
        View row5003 = row(oldCases, "5003");
        // The date text comes from the dateOut addCase set for 5003; only the date part is
        // checked.
        assertTrue(((TextView) row5003.findViewById(R.id.dateOutTextView)).getText().toString().contains("06/01/2024"));
        // 5003 was added with status 1 and one damage whose "fixed" field is 0, and its row shows
        // the red flag; 5001's row shows the blue reply icon.
        assertEquals(R.drawable.ic_flag_red_24dp, shadowOf(((ImageView) row5003.findViewById(R.id.statusImageView))
                .getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_reply_blue_24dp, shadowOf(((ImageView) row(oldCases, "5001")
                .findViewById(R.id.statusImageView)).getDrawable()).getCreatedFromResId());

        // setQuery with submit true runs the search, which leaves only the two rows of unit 1001.
        oldCases.searchView.setQuery("1001", true);
        assertEquals("[5004 1001, 5003 1001]", rows(oldCases).toString());

        // A new instance of the screen comes up with the same filtered rows, so the search carries
        // over from the earlier instance.
        OldCasesActivity reopened = show(new Intent(oldCases, OldCasesActivity.class));
        Await.until(() -> !rows(reopened).isEmpty());
        assertEquals("[5004 1001, 5003 1001]", rows(reopened).toString());

        // Refresh loads the whole list again and empties the search box, so all three rows come
        // back.
        shadowOf(reopened).clickMenuItem(R.id.old_cases_menu_item_refresh);
        assertEquals("[5004 1001, 5003 1001, 5001 1002]", rows(reopened).toString());
        assertEquals("", reopened.searchView.getQuery().toString());
    }

    /**
     * Clearing accessKeys makes the server reject the list request.
     */
    @Test
    public void oldCasesShowsErrorWhenTheListCannotBeLoaded() {
        Maine maine = (Maine) app.signIn("demo", "demo123");
        synchronized (app.server.store()) {
            app.server.store().accessKeys.clear();
        }
        maine.findViewById(R.id.oldCasesButton).performClick();
        OldCasesActivity oldCases = show(Await.nextStartedActivity(maine));
        // Polls until any toast exists, since the failed answer arrives asynchronously.
        Await.until(() -> ShadowToast.getTextOfLatestToast());
        assertEquals("Error!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, oldCases.oldCasesRecyclerView.getAdapter().getItemCount());
    }

    /**
     * 5001 gets one before photo and one before damage, both at position 0.
     */
    @Test
    public void caseNotYetReturnedOpensSideBySideForReturnPicturesThenTheCamera() {
        synchronized (app.server.store()) {
            addPhoto(5001, "0", 0, 40, 30);
            addDamage(5001, "0", 0);
        }
        OldCasesActivity oldCases = openOldCases();
        // Stale values are written first so that the assertions below show the tap overwrites
        // beforeAfter and drops jsonExistingDamages.
        SharedPreferences myPref = oldCases.getSharedPreferences("myPref", 0);
        myPref.edit().putString("beforeAfter", "0").putString("jsonExistingDamages", "[{\"caseId\":1}]").apply();
        row(oldCases, "5001").performClick();
        Intent flipperIntent = Await.nextStartedActivity(oldCases);
        assertEquals(PictureFlipper.class.getName(), flipperIntent.getComponent().getClassName());
        // For an existing case the lookup stores isNewCase "0", the case and unit numbers,
        // beforeAfter "1" (return pictures to take) and photosAfter "0".
        assertEquals("0", myPref.getString("isNewCase", null));
        assertEquals("5001", myPref.getString("caseNumber", null));
        assertEquals("1", myPref.getString("beforeAfter", null));
        assertEquals("0", myPref.getString("photosAfter", null));
        assertEquals("1002", myPref.getString("unitNumber", null));
        assertNull(myPref.getString("jsonExistingDamages", null));

        // The flipper is built from the captured intent, because Robolectric records started
        // activities without creating them.
        PictureFlipper flipper = Robolectric.buildActivity(PictureFlipper.class, flipperIntent).setup().get();
        // Only position 0 has photos, so the pager has one page.
        assertEquals(1, ((ViewPager) flipper.findViewById(R.id.pager)).getAdapter().getCount());
        // Dragging past the only page brings up the dialog; its positive button opens ECamera at
        // page 0's photo id and finishes the flipper.
        swipePastTheEnd(flipper);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent camera = Await.nextStartedActivity(flipper);
        assertEquals(ECamera.class.getName(), camera.getComponent().getClassName());
        assertEquals(String.valueOf(PhotoPositions.getForPage(0).photoId), myPref.getString("currentPhotoId", null));
        assertTrue(flipper.isFinishing());
    }

    /**
     * 5003 is a second case for car 1 with no damage; 5001 gets a photo so that the first lookup
     * stores a photo list.
     */
    @Test
    public void carWithoutCaseStartsAFreshSideBySideWithoutTheLastLookupsPhotos() {
        synchronized (app.server.store()) {
            addCase(5003, 1, 0, false);
            addPhoto(5001, "0", 0, 40, 30);
        }
        OldCasesActivity oldCases = openOldCases();
        SharedPreferences myPref = oldCases.getSharedPreferences("myPref", 0);
        row(oldCases, "5001").performClick();
        Await.nextStartedActivity(oldCases);
        // addPhoto keys its object "case/beforeAfter/position.jpg", so this is the photo just
        // added to 5001.
        assertTrue(myPref.getString("photos", "[]").contains("5001/0/0.jpg"));

        // With 5003 marked deleted, tapping it returns the car without a case.
        synchronized (app.server.store()) {
            app.server.store().caseByNumber(5003).put("deleted", true);
        }
        row(oldCases, "5003").performClick();
        Intent flipperIntent = Await.nextStartedActivity(oldCases);
        // A car without a case starts a new case: isNewCase "1", beforeAfter "0", and the unit of
        // car 1.
        assertEquals("1", myPref.getString("isNewCase", null));
        assertEquals("0", myPref.getString("beforeAfter", null));
        assertEquals("1001", myPref.getString("unitNumber", null));

        PictureFlipper flipper = Robolectric.buildActivity(PictureFlipper.class, flipperIntent).setup().get();
        // Zero pages although "photos" still holds 5001's list, so the flipper does not show the
        // earlier lookup's photos; it shows the no_previous_photos toast and goes straight to the
        // camera.
        assertEquals(0, ((ViewPager) flipper.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(flipper.getString(R.string.no_previous_photos), ShadowToast.getTextOfLatestToast());
        assertEquals(ECamera.class.getName(), Await.nextStartedActivity(flipper).getComponent().getClassName());
    }

    @Test
    public void lookupAnswersWithoutACaseShowTheirMessageAndAnUnknownKeyLogsOut() {
        OldCasesActivity oldCases = openOldCases();
        // the screen goes (e.g. on rotation) while a case loads: its dialog goes with it
        ActivityController<OldCasesActivity> rotated = Robolectric.buildActivity(OldCasesActivity.class).setup();
        // The second instance loads its own list, so the test waits for its rows before tapping.
        Await.until(() -> !rows(rotated.get()).isEmpty());
        // Holding the store's lock keeps the lookup unanswered while the loading dialog is checked
        // and the activity is destroyed.
        synchronized (app.server.store()) {
            row(rotated.get(), "5001").performClick();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            rotated.pause().stop().destroy();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        // After the lock is released, the answer still starts an activity from the destroyed
        // instance; taking it here keeps it out of the next checks.
        Await.nextStartedActivity(rotated.get());

        // With car 2 archived, the lookup for 5001 only shows that_car_archived and starts
        // nothing.
        synchronized (app.server.store()) {
            app.server.store().carById(2).put("archived", true);
        }
        row(oldCases, "5001").performClick();
        Await.until(() -> oldCases.getString(R.string.that_car_archived).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(oldCases).getNextStartedActivity());

        // An access key the server no longer knows sends the user to Login in a new, cleared task,
        // removes accessKey from myPref and finishes the list.
        synchronized (app.server.store()) {
            app.server.store().accessKeys.clear();
        }
        row(oldCases, "5001").performClick();
        Intent login = Await.nextStartedActivity(oldCases);
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, login.getFlags());
        assertNull(oldCases.getSharedPreferences("myPref", 0).getString("accessKey", null));
        assertTrue(oldCases.isFinishing());
    }

    @Test
    public void sideBySideShowsBeforeAndAfterPerPositionAndCloseCaseCreatesTheCase() {
        // Status 2 and after photos on 5001: before and after at position 0 (40x30 and 30x40), a
        // before photo at position 3, and a damage on the after photo at position 0.
        synchronized (app.server.store()) {
            app.server.store().caseByNumber(5001).put("status", 2);
            addPhoto(5001, "0", 0, 40, 30);
            addPhoto(5001, "1", 0, 30, 40);
            addPhoto(5001, "0", 3, 20, 10);
            addDamage(5001, "1", 0);
        }
        OldCasesActivity oldCases = openOldCases();
        row(oldCases, "5001").performClick();
        Intent flipperIntent = Await.nextStartedActivity(oldCases);
        PictureFlipper flipper = Robolectric.buildActivity(PictureFlipper.class, flipperIntent).setup().get();

        ViewPager pager = flipper.findViewById(R.id.pager);
        // Positions 0 and 3 have photos, so there are two pages and two tabs.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((TabLayout) flipper.findViewById(R.id.tabLayout)).getTabCount());
        View page = pager.getChildAt(0);
        // Images load asynchronously, so each poll advances the main looper by 100 ms before
        // checking that both image views hold bitmaps.
        Await.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return bitmapSize(page, R.id.beforeImageView) != null && bitmapSize(page, R.id.afterImageView) != null;
        });
        assertEquals("40x30", bitmapSize(page, R.id.beforeImageView));
        assertEquals("30x40", bitmapSize(page, R.id.afterImageView));
        // Only the after photo at position 0 has a damage, so only its damage marker is visible.
        assertEquals(View.GONE, page.findViewById(R.id.beforeDamageImageView).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.afterDamageImageView).getVisibility());

        // Moves to the last page without animation so that the drag goes past the end.
        pager.setCurrentItem(1, false);
        swipePastTheEnd(flipper);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(flipper.getString(R.string.take_return_pictures), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // The negative button closes the case: the server creates case 5100 for car 2, and the
        // flipper opens SyncActivity and finishes.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent sync = Await.nextStartedActivity(flipper);
        assertEquals(SyncActivity.class.getName(), sync.getComponent().getClassName());
        synchronized (app.server.store()) {
            Map<String, Object> created = app.server.store().caseByNumber(5100);
            assertNotNull(created);
            assertEquals(2, ((Number) created.get("carId")).intValue());
        }
        assertTrue(flipper.isFinishing());
    }

    // ---- helpers ----

    private OldCasesActivity openOldCases() {
        // Signs in as the demo user and opens the list from Maine's button, returning once at
        // least one row is on screen.
        Maine maine = (Maine) app.signIn("demo", "demo123");
        maine.findViewById(R.id.oldCasesButton).performClick();
        OldCasesActivity oldCases = show(Await.nextStartedActivity(maine));
        Await.until(() -> !rows(oldCases).isEmpty());
        return oldCases;
    }

    /**
     * Opens the screen as a device does: its first frame, which makes the action bar's menu, comes before the
     * server's answer (the stand-in answers under the store's lock).
     */
    private OldCasesActivity show(Intent intent) {
        // Fails early if the intent is for another screen.
        assertEquals(OldCasesActivity.class.getName(), intent.getComponent().getClassName());
        synchronized (app.server.store()) {
            OldCasesActivity oldCases = Robolectric.buildActivity(OldCasesActivity.class, intent).setup().get();
            // Runs 100 ms of the main looper inside the lock, so the first frame and the menu come
            // up before any answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Drains every activity started so far, so that a later getNextStartedActivity or
            // Await.nextStartedActivity sees only activities started after this point.
            while (shadowOf(oldCases).getNextStartedActivity() != null) { }
            return oldCases;
        }
    }

    /** "case unit" per row on screen, after the next frame. */
    private static List<String> rows(OldCasesActivity oldCases) {
        // The 20 ms idle lets the RecyclerView bind and lay out the latest adapter data; only
        // attached children are read, so rows off screen are not listed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        RecyclerView list = oldCases.oldCasesRecyclerView;
        List<String> rows = new ArrayList<>();
        for (int k = 0; k < list.getChildCount(); k++) {
            View row = list.getChildAt(k);
            rows.add(((TextView) row.findViewById(R.id.caseNumberTextView)).getText() + " "
                    + ((TextView) row.findViewById(R.id.unitNumberTextView)).getText());
        }
        return rows;
    }

    private static View row(OldCasesActivity oldCases, String caseNumber) {
        // Called only to idle the looper and lay the list out before searching.
        rows(oldCases);
        RecyclerView list = oldCases.oldCasesRecyclerView;
        for (int k = 0; k < list.getChildCount(); k++) {
            View row = list.getChildAt(k);
            if (((TextView) row.findViewById(R.id.caseNumberTextView)).getText().toString().equals(caseNumber)) return row;
        }
        // Throws AssertionError when no row on screen has that case number.
        throw new AssertionError("no row " + caseNumber);
    }

    /** A drag past the last page, as the user's finger does it. */
    private static void swipePastTheEnd(PictureFlipper flipper) {
        ViewPager pager = flipper.findViewById(R.id.pager);
        pager.beginFakeDrag();
        // A drag of -200 pixels moves the content left, towards the following page; on the last
        // page it becomes an overscroll.
        pager.fakeDragBy(-200);
        pager.endFakeDrag();
    }

    private static String bitmapSize(View page, int imageViewId) {
        ImageView imageView = page.findViewById(imageViewId);
        // Returns null while the image view has no bitmap yet, which the polling loop relies on.
        if (!(imageView.getDrawable() instanceof BitmapDrawable)) return null;
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        return drawable.getBitmap().getWidth() + "x" + drawable.getBitmap().getHeight();
    }

    /**
     * Adds a case to the server store; callers hold the store's lock. Every case gets company 1,
     * template 11 and empty photo and damage lists.
     */
    private void addCase(int caseNumber, int carId, int status, boolean damaged) {
        Map<String, Object> aCase = new LinkedHashMap<>();
        aCase.put("caseNumber", caseNumber);
        aCase.put("companyId", 1);
        aCase.put("carId", carId);
        aCase.put("templateId", 11);
        aCase.put("status", status);
        aCase.put("mode", "mobile");
        // Adding the case number keeps dateOut distinct per case; a higher number gets a later
        // date.
        aCase.put("dateOut", 1717236000000L + caseNumber);
        aCase.put("photos", new ArrayList<>());
        aCase.put("damages", new ArrayList<>());
        app.server.store().cases.add(aCase);
        // A damaged case gets one before damage at position 0.
        if (damaged) addDamage(caseNumber, "0", 0);
    }

    /** A photo of the case in the stand-in's bucket, as an earlier upload leaves it. */
    @SuppressWarnings("unchecked")
    private void addPhoto(int caseNumber, String beforeAfter, int position, int width, int height) {
        // For example 5001, "0" and 0 give the key 5001/0/0.jpg, which carries the bucket's bytes
        // and the photo's key.
        String key = caseNumber + "/" + beforeAfter + "/" + position + ".jpg";
        Map<String, Object> photo = new LinkedHashMap<>();
        // Ids start at 900 and grow with the bucket size, so each photo added this way gets a new
        // id while nothing is removed from the bucket.
        photo.put("id", 900 + app.server.store().s3Objects.size());
        photo.put("ba", beforeAfter);
        photo.put("position", position);
        photo.put("format", "jpg");
        photo.put("key", key);
        ((List<Object>) app.server.store().caseByNumber(caseNumber).get("photos")).add(photo);
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // The image is written as PNG under a ".jpg" key; its width and height are what the
            // side-by-side test reads back as bitmap sizes.
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
            app.server.store().s3Objects.put(key, png.toByteArray());
        } catch (IOException e) {
            // ImageIO writing to memory is not expected to fail; if it does, the test fails.
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void addDamage(int caseNumber, String beforeAfter, int position) {
        // A damage with only beforeAfter, position and "fixed" 0; addCase and the tests give it no
        // coordinates.
        Map<String, Object> damage = new LinkedHashMap<>();
        damage.put("ba", beforeAfter);
        damage.put("position", position);
        damage.put("fixed", 0);
        ((List<Object>) app.server.store().caseByNumber(caseNumber).get("damages")).add(damage);
    }
}
