/*
 * Robolectric tests of taking photos: Maine's take-photos button opens Checkin or PictureSet, a
 * tile opens ECamera, the shutter stores the photo in EntriesDBAdapter and opens PictureReview,
 * and PictureReview's done button goes back to a new PictureSet. Done on the set then checks
 * required positions, may ask for a signature through SignatureDialog, creates or stores the case
 * and opens SyncActivity. Each screen is built from the intent the previous one started, using
 * start(), so every step is checked where one screen hands over to the next. State is shared
 * through the "myPref" SharedPreferences, the local database and app.server.store(), which the
 * tests change only while holding its lock.
 */
package org.hr.verc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hr.damageid.R;

import org.hr.model.CaseDataSet;
import org.hr.model.PhotoDataSet;
import org.hr.model.PhotoPositions;
import org.hr.verc.pictureset.PictureSet;
import org.hr.verc.signature.SignatureDialog;
import org.hr.verc.unsyncedcases.SyncActivity;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Check-in, the photo set, one photo, damage review, signature and case creation. */
@RunWith(RobolectricTestRunner.class)
public class PhotoSetTest {

    @Rule
    public final AppRule app = new AppRule();

    @Before
    public void permissionsGiven() { // the camera opens without a permission request
        // Granted before each test so ECamera can open the camera at once.
        shadowOf((Application) RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void checkinAddsReturnPhotosOrStartsANewCase() {
        // Unit 1002 has an open case (5001), so Maine opens Checkin rather than the photo set.
        Intent toCheckin = takePhotos(signIn("demo", "demo123"), "1002");
        Checkin checkin = start(toCheckin);
        assertEquals("Ford Focus", text(checkin, R.id.car_name_textbox));
        assertEquals("#1002", text(checkin, R.id.unit_id_display_textbox));
        assertEquals(View.GONE, checkin.findViewById(R.id.raNumberTextView).getVisibility());

        // nothing chosen: a message, nothing opens
        checkin.findViewById(R.id.continueButton).performClick();
        assertEquals(checkin.getString(R.string.check_was_this_car_returned), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(checkin).getNextStartedActivity());

        // yes: return photos for the open case
        checkin.findViewById(R.id.radio_yes).performClick();
        checkin.findViewById(R.id.continueButton).performClick();
        // Yes on a car with an open case opens the set for return pictures of 5001: beforeAfter
        // "1", isNewCase "0".
        PictureSet returnSet = start(shadowOf(checkin).getNextStartedActivity());
        assertEquals("Return|1002", text(returnSet, R.id.title) + "|" + text(returnSet, R.id.unit));
        SharedPreferences myPref = myPref();
        assertEquals("1|0|5001", myPref.getString("beforeAfter", null) + "|" + myPref.getString("isNewCase", null)
                + "|" + myPref.getString("caseNumber", null));

        // no: a new case, the old photo counts dropped
        Checkin again = start(toCheckin);
        again.findViewById(R.id.radio_no).performClick();
        again.findViewById(R.id.continueButton).performClick();
        assertEquals(PictureSet.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals("0|1", myPref.getString("beforeAfter", null) + "|" + myPref.getString("isNewCase", null));
        // A new case removes both stored photo counts, not just one of them.
        assertFalse(myPref.contains("photosBefore") || myPref.contains("photosAfter"));

        again.findViewById(R.id.backButton).performClick();
        assertTrue(again.isFinishing());

        // a company with RA numbers shows the RA line
        Checkin ra = start(lookUpRa("RA5002"));
        assertEquals("#2003", text(ra, R.id.unit_id_display_textbox));
        assertEquals("RA# RA5002", text(ra, R.id.raNumberTextView));
        assertEquals(View.VISIBLE, ra.findViewById(R.id.raNumberTextView).getVisibility());
    }

    @Test
    public void photoSetShowsTheTemplateInOrderAndAddsOthersUpToTheLimit() {
        synchronized (app.server.store()) {
            // Company 1 renames position "0"; the tile at index 1, which shows as "Front" in other
            // tests, becomes "Nose".
            Map<String, Object> labels = new HashMap<>();
            labels.put("0", "Nose");
            app.server.store().company(1).put("customPositionLabels", labels);
            // A copy of car 4 with its own id and a ten-character unit number, used at the end to
            // check the shortened unit.
            Map<String, Object> longUnit = new HashMap<>(app.server.store().carById(4));
            longUnit.put("id", 90);
            longUnit.put("unitNumber", "HR20241004");
            app.server.store().cars.add(longUnit);
        }
        Maine maine = signIn("demo", "demo123");
        // The controller is kept because the configuration change below needs it.
        ActivityController<PictureSet> controller = controller(takePhotos(maine, "1001"));
        PictureSet set = controller.get();
        assertEquals("Going out|1001", text(set, R.id.title) + "|" + text(set, R.id.unit));
        assertEquals(Arrays.asList("Dashboard", "Nose", "Passenger front", "Passenger rear", "Rear", "Driver rear",
                "Driver front", "Add other"), labels(set));

        // two columns upright, four on its side
        GridLayoutManager grid = (GridLayoutManager) ((RecyclerView) set.findViewById(R.id.recyclerView)).getLayoutManager();
        assertEquals(2, grid.getSpanCount());
        // Switching to landscape and applying the change gives four grid columns and hides the car
        // picture.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(4, grid.getSpanCount());
        assertEquals(View.GONE, set.findViewById(R.id.car_picture).getVisibility());

        // "Other" tiles go in before the add tile, up to the limit
        for (int i = 1; i <= PhotoPositions.MAX_OTHER_PHOTOS; i++) tile(set, -1).performClick();
        List<String> labels = labels(set);
        assertEquals(7 + PhotoPositions.MAX_OTHER_PHOTOS + 1, labels.size());
        assertEquals("Other 1|Other 40", labels.get(7) + "|" + labels.get(46));
        // A 41st tap shows the limit message and leaves the tiles as they were.
        tile(set, -1).performClick();
        assertEquals("You cannot take more then 40 extra pictures!", ShadowToast.getTextOfLatestToast());
        assertEquals(labels, labels(set));

        // a photo for any new "Other" tile fills the first free Other position, not one the template has
        tile(set, 8).performClick();
        ECamera camera = start(shadowOf(set).getNextStartedActivity());
        assertEquals("Other 2", text(camera, R.id.camera_title));
        camera.findViewById(R.id.camera_shutter).performClick();
        assertEquals(String.valueOf(PhotoPositions.OTHER1.photoId),
                EntriesDBAdapter.getInstance().getPhotosWithoutCase(1, 0, 11).get(0).photoId);
        // The new set keeps only Other tiles that have a photo, so the photographed one is now
        // Other 1 at index 7.
        PictureSet withOther = done(start(shadowOf(camera).getNextStartedActivity()));
        assertEquals("Other 1", labels(withOther).get(7));
        // with another new tile added, the photographed one still opens its own review
        tile(withOther, -1).performClick();
        tile(withOther, 7).performClick();
        start(shadowOf(withOther).getNextStartedActivity());
        assertEquals(String.valueOf(PhotoPositions.OTHER1.photoId), myPref().getString("currentPhotoId", null));

        // a long unit number shows its last six characters
        PictureSet longOne = start(takePhotos(maine, "HR20241004"));
        // "HR20241004" has ten characters; its last six, "241004", are shown.
        assertEquals("241004", text(longOne, R.id.unit));
    }

    @Test
    public void limitedPhotoVersionPagesLeaveOutFrontAndRear() {
        // Photo id 46 is page 46 in the full version and page 44 in the limited one, two pages
        // fewer; FRONT has no page in the limited version.
        assertEquals(Integer.valueOf(46), PhotoPositions.getPageForPhotoId(PhotoPositions.PHOTO_VERSION_FULL, 46));
        assertEquals(Integer.valueOf(44), PhotoPositions.getPageForPhotoId(PhotoPositions.PHOTO_VERSION_LIMITED, 46));
        assertNull(PhotoPositions.getPageForPhotoId(PhotoPositions.PHOTO_VERSION_LIMITED, PhotoPositions.FRONT.photoId));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aPositionWithoutIconWhoseLabelOpensWithAMarkGetsItsLetters() {
        synchronized (app.server.store()) {
            // Position index 1 of the first template loses its icon and gets a label beginning
            // with "(".
            Map<String, Object> front = ((List<Map<String, Object>>) app.server.store().templates.get(0).get("positions")).get(1);
            front.remove("icon_url");
            front.put("label", "(Front) bumper");
        }
        PictureSet set = start(takePhotos(signIn("demo", "demo123"), "1001"));
        // Without an icon the tile shows the whole label, parentheses included.
        assertEquals("(Front) bumper", labels(set).get(1));
    }

    @Test
    public void takingAPhotoStoresItAndItsTileShowsIt() {
        // The flash modes are set on the Parameters of a camera opened and released here; the test
        // later reads getFlashMode from this same object.
        Camera device = Camera.open(); // the device's camera offers these flash modes
        Camera.Parameters parameters = device.getParameters();
        shadowOf(parameters).setSupportedFlashModes("off", "auto", "torch");
        device.release();

        PictureSet set = start(takePhotos(signIn("demo", "demo123"), "1001"));
        // Tile 1 is Front; the set finishes as it hands over to the camera, and the camera title
        // comes from the "title" extra.
        tile(set, 1).performClick();
        Intent toCamera = shadowOf(set).getNextStartedActivity();
        assertEquals("Front", toCamera.getStringExtra("title"));
        assertTrue(set.isFinishing());
        ECamera camera = start(toCamera);
        assertEquals("Front", text(camera, R.id.camera_title));

        Button flash = camera.findViewById(R.id.camera_flash);
        assertEquals("Flash: off", flash.getText().toString());
        // Each tap moves to the next mode and saves it as flashMode; the cycle seen here goes off,
        // auto, off, so torch, though supported, is not reached.
        flash.performClick();
        assertEquals("Flash: auto|auto", flash.getText() + "|" + myPref().getString("flashMode", null));
        assertEquals("auto", parameters.getFlashMode());
        flash.performClick();
        assertEquals("off|off", parameters.getFlashMode() + "|" + myPref().getString("flashMode", null));

        // One shutter press stores one row: photo id 0, format 1 and an empty damage list, with
        // the image at damageid/1.5/<uuid>.jpg under filesDir.
        camera.findViewById(R.id.camera_shutter).performClick();
        List<PhotoDataSet> rows = EntriesDBAdapter.getInstance().getPhotosWithoutCase(1, 0, 11);
        assertEquals(1, rows.size());
        PhotoDataSet row = rows.get(0);
        assertEquals("0|1|[]", row.photoId + "|" + row.format + "|" + row.jsonDamages);
        File file = new File(camera.getFilesDir(), "damageid/1.5/" + row.uuid + ".jpg");
        assertTrue(file.exists());
        // Robolectric's camera hands over an empty JPEG, which its decoder reads as 100 x 100
        assertEquals(100, myPref().getInt("original_picture_width", 0));
        assertEquals(100, myPref().getInt("original_picture_height", 0));

        Intent toReview = shadowOf(camera).getNextStartedActivity();
        assertEquals(PictureReview.class.getName(), toReview.getComponent().getClassName());
        PictureReview review = start(toReview);
        review.findViewById(R.id.review_done).performClick();
        PictureSet again = start(shadowOf(review).getNextStartedActivity());
        // Tile 1 shows the stored file as its bitmap; tile 0, with no photo, shows no bitmap, so
        // photoShown gives null.
        assertEquals(file.getPath(), photoShown(tile(again, 1)));
        assertNull(photoShown(tile(again, 0)));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void reviewMarksDamageKeepsItWithThePhotoAndRetakeClearsIt() {
        synchronized (app.server.store()) { // damage found on car 1002's dashboard earlier, not yet fixed
            Map<String, Object> dent = new HashMap<>();
            // A dent on 5001's before photo at position 6, with centre 50,20, radius 10 in a
            // 100x100 photo and "fixed" 0.
            for (Object[] kv : new Object[][]{{"ba", "0"}, {"position", 6}, {"x", 50}, {"y", 20}, {"r", 10},
                    {"photoWidth", 100}, {"photoHeight", 100}, {"damageType", 1}, {"fixed", 0}}) dent.put((String) kv[0], kv[1]);
            ((List<Map<String, Object>>) app.server.store().caseByNumber(5001).get("damages")).add(dent);
        }
        Checkin checkin = start(takePhotos(signIn("demo", "demo123"), "1002"));
        checkin.findViewById(R.id.radio_yes).performClick();
        checkin.findViewById(R.id.continueButton).performClick();
        PictureSet set = start(shadowOf(checkin).getNextStartedActivity());
        // Tile 0 is Dashboard, which is stored as position 6, the dent's position.
        PictureReview review = takePhoto(set, 0);

        View image = review.findViewById(R.id.review_image);
        // The sizes come from the laid-out image view, and the damage positions below are given as
        // fractions of them.
        float w = image.getWidth(), h = image.getHeight();
        chooseDamage(review, 2); // Crack, in the middle
        touch(image, MotionEvent.ACTION_DOWN, w / 2, h / 2); // move it
        touch(image, MotionEvent.ACTION_MOVE, w * 0.6f, h * 0.7f);
        // Lifting the finger off the image leaves the damage where the move put it, at 60% across
        // and 70% down.
        touch(image, MotionEvent.ACTION_UP, w * 0.6f, -10); // released off the image
        float r = 24; // default radius at density 1
        // Touching the circle's edge, its centre plus its radius, drags the radius out to 40
        // pixels.
        touch(image, MotionEvent.ACTION_DOWN, w * 0.6f + r, h * 0.7f); // resize it by its edge
        touch(image, MotionEvent.ACTION_MOVE, w * 0.6f + 40, h * 0.7f);
        touch(image, MotionEvent.ACTION_UP, w * 0.6f + 40, h * 0.7f);
        chooseDamage(review, 0); // another one, deleted again
        review.findViewById(R.id.review_delete).performClick();
        review.findViewById(R.id.review_done).performClick();

        String stored = EntriesDBAdapter.getInstance().getPhotosWithoutCase(2, 1, 11).get(0).jsonDamages;
        // Coordinates and radius are stored as percentages of the view: 0.6w and 0.7h give x 60
        // and y 70, and a 40-pixel radius gives round(40 / w * 100). The deleted damage and the
        // server's dent are not in the stored list.
        assertEquals("[{\"damageType\":2,\"photoHeight\":100,\"photoWidth\":100,\"position\":6,\"r\":"
                + Math.round(40 / w * 100) + ",\"x\":60,\"y\":70}]", stored);

        // shown again with the earlier damage, which is drawn but not kept with the photo
        PictureSet again = start(shadowOf(review).getNextStartedActivity());
        tile(again, 0).performClick();
        PictureReview reopened = start(shadowOf(again).getNextStartedActivity());
        assertEquals(Arrays.asList("Dent", "Crack"), labelsDrawn(reopened));

        // Retake empties the stored damages to "[]" and opens the camera for the same Dashboard
        // position; the new PictureReview draws only the server's dent.
        reopened.findViewById(R.id.review_retake).performClick();
        assertEquals("[]", EntriesDBAdapter.getInstance().getPhotosWithoutCase(2, 1, 11).get(0).jsonDamages);
        Intent toCamera = shadowOf(reopened).getNextStartedActivity();
        assertEquals("Dashboard", toCamera.getStringExtra("title"));
        ECamera camera = start(toCamera);
        camera.findViewById(R.id.camera_shutter).performClick();
        assertEquals(Arrays.asList("Dent"), labelsDrawn(start(shadowOf(camera).getNextStartedActivity())));
    }

    @Test
    public void doneWithARequiredPhotoMissingListsItAndCreatesNothing() {
        PictureSet set = start(takePhotos(signIn("demo", "demo123"), "1001"));
        // Only Front is taken; Dashboard and Rear are the other required tiles.
        set = done(takePhoto(set, 1)); // Front only
        set.findViewById(R.id.done).performClick();
        // The missing-photos dialog is a DialogFragment, which appears only after the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) set.getSupportFragmentManager().getFragments().get(0)).getDialog();
        // Each missing label is listed as " - label" followed by two newlines.
        assertEquals(" - Dashboard\n\n - Rear\n\n", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(set).getNextStartedActivity());
        // Nothing is stored locally and the server still holds only its two seeded cases.
        assertTrue(EntriesDBAdapter.getInstance().getCases(false).isEmpty());
        synchronized (app.server.store()) {
            assertEquals(2, app.server.store().cases.size());
        }
    }

    @Test
    public void doneCreatesTheCaseOrStoresTheReturnAndOpensItsUpload() {
        Maine maine = signIn("demo", "demo123");
        PictureSet set = start(takePhotos(maine, "1001"));
        // Tiles 0, 1 and 4 are the required positions (Dashboard, Front, Rear); each done returns
        // a new set, which the loop keeps.
        for (int tile : new int[]{0, 1, 4}) set = done(takePhoto(set, tile)); // the required ones
        // the server refuses (msg 4, archived meanwhile): its answer is shown, the set stays
        synchronized (app.server.store()) {
            app.server.store().carById(1).put("archived", true);
        }
        set.findViewById(R.id.done).performClick();
        // Polls until the server's answer appears as a toast; the set starts nothing and no local
        // case exists.
        Await.until(() -> "Please contact system administrator.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(set).getNextStartedActivity());
        assertTrue(EntriesDBAdapter.getInstance().getCases(false).isEmpty());

        synchronized (app.server.store()) {
            app.server.store().carById(1).remove("archived");
        }
        // The clock is moved on two seconds between the refused Done and the next one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        set.findViewById(R.id.done).performClick();
        CaseDataSet created = uploadOpened(set);
        // The server gives the new case number 5100; it holds the three photos with beforeAfter 0
        // and belongs to car 1 on the server.
        assertEquals("5100|0|3", created.caseNumber + "|" + created.beforeAfter + "|" + created.photos.size());
        synchronized (app.server.store()) {
            assertEquals(1, ((Number) app.server.store().caseByNumber(5100).get("carId")).intValue());
        }

        // return photos for an existing case: stored at once, no server call
        Checkin checkin = start(takePhotos(maine, "1002"));
        checkin.findViewById(R.id.radio_yes).performClick();
        checkin.findViewById(R.id.continueButton).performClick();
        set = start(shadowOf(checkin).getNextStartedActivity());
        for (int tile : new int[]{0, 1, 4}) set = done(takePhoto(set, tile));
        set.findViewById(R.id.done).performClick();
        CaseDataSet returned = uploadOpened(set);
        // The return goes to existing case 5001 with beforeAfter 1, and the photos no longer show
        // up as photos without a case.
        assertEquals("5001|1|3", returned.caseNumber + "|" + returned.beforeAfter + "|" + returned.photos.size());
        assertTrue(EntriesDBAdapter.getInstance().getPhotosWithoutCase(2, 1, 11).isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void requiredSignatureGoesWithTheNewCaseOrIsUploadedForTheReturn() throws IOException {
        synchronized (app.server.store()) { // a template that asks for no photo, so Done goes straight on
            // No position is required, so Done goes straight to the signature dialog.
            for (Map<String, Object> t : app.server.store().templates)
                for (Map<String, Object> p : (List<Map<String, Object>>) t.get("positions")) p.put("required", false);
        }
        Intent toCheckin = lookUpRa("RA5002");
        Checkin checkin = start(toCheckin);
        checkin.findViewById(R.id.radio_yes).performClick();
        checkin.findViewById(R.id.continueButton).performClick();
        PictureSet set = start(shadowOf(checkin).getNextStartedActivity());
        // The pad's size is kept to compare with the picture the server receives.
        String padSize = sign(set);
        CaseDataSet returned = uploadOpened(set);
        assertEquals("5002|1", returned.caseNumber + "|" + returned.beforeAfter);
        synchronized (app.server.store()) {
            // For a return the signature is stored on case 5002 as returnSignature; for a new case
            // it goes with the case as signature, together with the RA number.
            assertEquals(padSize, png(app.server.store().caseByNumber(5002).get("returnSignature")));
        }

        Checkin again = start(toCheckin);
        again.findViewById(R.id.radio_no).performClick();
        again.findViewById(R.id.continueButton).performClick();
        set = start(shadowOf(again).getNextStartedActivity());
        sign(set);
        assertEquals("5100", uploadOpened(set).caseNumber);
        synchronized (app.server.store()) {
            assertEquals(padSize, png(app.server.store().caseByNumber(5100).get("signature")));
            assertEquals("RA5002", app.server.store().caseByNumber(5100).get("raNumber"));
        }
    }

    // ---- helpers ----

    private Maine signIn(String user, String password) {
        // Waits until the take-photos button is enabled, which happens only after the sign-in's
        // setup has finished.
        Maine maine = (Maine) app.signIn(user, password);
        Await.until(((Button) maine.findViewById(R.id.takePhotosButton))::isEnabled);
        return maine;
    }

    /** Asks Maine for the unit as a user would; returns the screen Maine opens. */
    private static Intent takePhotos(Maine maine, String unit) {
        // Waits again because the same Maine is reused across several lookups in one test.
        Button take = maine.findViewById(R.id.takePhotosButton);
        Await.until(take::isEnabled);
        ((EditText) maine.findViewById(R.id.unit_id_textbox)).setText(unit);
        take.performClick();
        return Await.nextStartedActivity(maine);
    }

    private static PictureSet done(PictureReview review) {
        // PictureReview's done button starts a new PictureSet, which is built and returned.
        review.findViewById(R.id.review_done).performClick();
        return start(shadowOf(review).getNextStartedActivity());
    }

    /** Done on the set, a stroke on the signature pad, OK; returns the pad's size. */
    private static String sign(PictureSet set) {
        set.findViewById(R.id.done).performClick();
        // The looper has to run before the SignatureDialog fragment can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        SignatureDialog dialog = (SignatureDialog) set.getSupportFragmentManager().findFragmentByTag("SignatureDialog");
        // The stroke goes to the first child of the signature_pad container, not to the container
        // itself.
        View pad = ((ViewGroup) dialog.getDialog().findViewById(R.id.signature_pad)).getChildAt(0);
        touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
        touch(pad, MotionEvent.ACTION_MOVE, 60, 40);
        touch(pad, MotionEvent.ACTION_UP, 90, 20);
        dialog.getDialog().findViewById(R.id.signature_ok).performClick();
        return pad.getWidth() + "x" + pad.getHeight();
    }

    /** The size of the PNG picture a signature text (Base64) holds. */
    private static String png(Object signature) throws IOException {
        // Base64-decodes the text, reads it as an image with ImageIO and gives "WxH" for
        // comparison with the pad.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode((String) signature)));
        return image.getWidth() + "x" + image.getHeight();
    }

    /** Waits for SyncActivity to open and returns the case it opens for. */
    private static CaseDataSet uploadOpened(Activity from) {
        Intent toSync = Await.nextStartedActivity(from);
        assertEquals(SyncActivity.class.getName(), toSync.getComponent().getClassName());
        // The created or stored case travels to SyncActivity as the serializable extra
        // "extra_case_data_set".
        return (CaseDataSet) toSync.getSerializableExtra("extra_case_data_set");
    }

    /** Opens the tile's camera, takes the picture and returns the review it opens. */
    private static PictureReview takePhoto(PictureSet set, int tile) {
        tile(set, tile).performClick();
        // Each step builds the next activity from the intent the previous one started.
        ECamera camera = start(shadowOf(set).getNextStartedActivity());
        camera.findViewById(R.id.camera_shutter).performClick();
        return start(shadowOf(camera).getNextStartedActivity());
    }

    private static void chooseDamage(PictureReview review, int type) {
        // The add button opens a list dialog; the item index picks the damage type (2 is Crack in
        // the test above).
        review.findViewById(R.id.review_add).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down and event times are 0 and meta state 0, which is enough for the views' touch
        // handling here.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** The damage labels the review draws, in drawing order. */
    private static List<String> labelsDrawn(PictureReview review) {
        View image = review.findViewById(R.id.review_image);
        // Drawing into a bitmap-backed canvas lets the canvas shadow record each drawText call in
        // order.
        Canvas canvas = new Canvas(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888));
        image.draw(canvas);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) labels.add(shadowOf(canvas).getDrawnTextEvent(i).text);
        return labels;
    }

    /** The grid's tile at this place (negative: from the end), laid out as shown. */
    private static View tile(PictureSet set, int index) {
        // The idle binds the latest adapter items; findViewHolderForAdapterPosition returns null
        // for a position that is not laid out, so only laid-out tiles can be read. An index of -1
        // gives count - 1.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = set.findViewById(R.id.recyclerView);
        int count = grid.getAdapter().getItemCount();
        return grid.findViewHolderForAdapterPosition(index < 0 ? count + index : index).itemView;
    }

    /** The file of the photo a tile shows, or null (no picture or a template icon). */
    private static String photoShown(View tile) {
        Drawable drawable = ((ImageView) tile.findViewById(R.id.thumbImageView)).getDrawable();
        // The shadow of a decoded bitmap keeps the path it was created from, so a tile showing a
        // photo gives that file's path.
        return drawable instanceof BitmapDrawable ? shadowOf(((BitmapDrawable) drawable).getBitmap()).getCreatedFromPath() : null;
    }

    private static List<String> labels(PictureSet set) {
        List<String> labels = new ArrayList<>();
        shadowOf(Looper.getMainLooper()).idle();
        // The count is read again on each pass, and every label goes through tile, so each one
        // comes from a laid-out view.
        for (int i = 0; i < ((RecyclerView) set.findViewById(R.id.recyclerView)).getAdapter().getItemCount(); i++) {
            labels.add(((TextView) tile(set, i).findViewById(R.id.thumbTextView)).getText().toString());
        }
        return labels;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> controller(Intent intent) {
        // AppRule.classOf picks the activity class from the intent, so one helper builds any
        // screen.
        return (ActivityController<T>) Robolectric.buildActivity(AppRule.classOf(intent), intent).setup();
    }

    private Intent lookUpRa(String raNumber) {
        // Signs in as the "ra" user and fills the RA number field instead of the unit field.
        Maine maine = signIn("ra", "ra123");
        Button take = maine.findViewById(R.id.takePhotosButton);
        ((EditText) maine.findViewById(R.id.raNumberEditText)).setText(raNumber);
        take.performClick();
        return Await.nextStartedActivity(maine);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T start(Intent intent) {
        // Builds the intent's activity and takes it through setup, which creates, starts and
        // resumes it, then returns it.
        return (T) Robolectric.buildActivity(AppRule.classOf(intent), intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static SharedPreferences myPref() {
        // The same "myPref" file the app reads and writes, in private mode 0.
        return RuntimeEnvironment.getApplication().getSharedPreferences("myPref", 0);
    }
}
