/*
 * Runs the case upload end to end under Robolectric: createCase goes from Maine, through Checkin
 * when the car is out, to PictureSet, storing three JPEGs through takePhoto, and returns the
 * intent that Done starts. open builds SyncActivity from it, and the upload runs as SyncCaseWorker
 * under WorkManager. Tests then wait on SyncActivity's message text and check the server's store,
 * the bucket contents over HTTP, the local database and the photo files. A test that needs a
 * request caught mid-flight holds the store's monitor while awaitRequestHeld waits for the server
 * thread to block on it, then changes state before releasing it.
 */
package org.hr.verc.unsyncedcases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.foreground.SystemForegroundService;

import com.hr.damageid.R;

import org.hr.model.CameraFormat;
import org.hr.model.CaseDataSet;
import org.hr.verc.AppRule;
import org.hr.verc.Await;
import org.hr.verc.ContextImp;
import org.hr.verc.Checkin;
import org.hr.verc.EntriesDBAdapter;
import org.hr.verc.LocalFile;
import org.hr.verc.Maine;
import org.hr.verc.RepositoryLab;
import org.hr.verc.pictureset.PictureSet;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Uploading a case: SyncActivity, SyncCaseWorker on WorkManager, S3 and the sync API, through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * One damage on position 6 of an 800 x 600 photo, the size takePhoto writes; its comment
     * "dent" is checked on the server.
     */
    private static final String DAMAGE = "[{\"x\":300,\"y\":200,\"r\":40,\"damageType\":2,\"damageComment\":\"dent\",\"position\":6,"
            + "\"photoWidth\":800,\"photoHeight\":600}]";

    /**
     * JUnit applies the rule around each test; setUp then signs in through it.
     */
    @Rule
    public final AppRule app = new AppRule();

    private Application context;
    private ConnectivityManager connectivity;
    /**
     * The active network at setup, kept so tests that clear it can restore it.
     */
    private NetworkInfo network;
    /**
     * The signed-in Maine that createCase starts each case from.
     */
    private Maine maine;
    /** The photo files of the cases created, in the order taken. */
    private final List<File> photos = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Lets the app read the last known location the first test sets for the stamp.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        network = connectivity.getActiveNetworkInfo();
        // A device's working network is validated; WorkManager's CONNECTED constraint waits for that.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Attaches the validated capabilities to the active network, so work constrained to a
        // connection can run.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        maine = (Maine) app.signIn("demo", "demo123");
        // Take photos is enabled asynchronously; createCase clicks it straight away.
        Await.until(() -> maine.findViewById(R.id.takePhotosButton).isEnabled());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real JPEG coding and drawing, to see the stamp
    public void uploadStampsThePhotosPutsThemInTheBucketAndRegistersThemWithTheCase() throws Exception {
        // A last known network location, one of the three lines stamped on each photo.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(43.6532);
        location.setLongitude(-79.3832);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        // The preference is a string; quality 40 is later recognised from the JPEG quantisation
        // table.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("photo_compression", "40").commit();

        SyncActivity sync = open(createCase("1001"));
        awaitMessage(sync, sync.getString(R.string.upload_successful));
        // 5100 is the number the server gives the newly created case.
        assertEquals(sync.getString(R.string.case_) + "#5100" + sync.getString(R.string.uploading), text(sync, R.id.titleTextView));
        assertEquals(100, ((ProgressBar) sync.findViewById(R.id.uploadProgressBar)).getProgress());
        // Error details are offered only after a failure.
        assertEquals(View.GONE, sync.findViewById(R.id.errorDetailsButton).getVisibility());

        // The bucket holds each photo under its CloudPath key: stamped with date, plate and location, at the chosen quality.
        for (int position : new int[]{6, 0, 3}) {
            // Each photo is read back from the bucket URL built from case, side and position.
            byte[] jpeg = get("https://damagecase.s3.amazonaws.com/5100/0/" + position + ".jpg");
            Bitmap stamped = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            // The width stays 800, so the stamp is drawn onto the photo rather than scaling it.
            assertEquals(800, stamped.getWidth());
            assertEquals(3, redLines(stamped));
            // The quantisation table follows from the quality alone, so re-encoding the decoded
            // photo at 40 must reproduce the uploaded table only if the upload was written at 40.
            java.io.ByteArrayOutputStream reencoded = new java.io.ByteArrayOutputStream();
            stamped.compress(Bitmap.CompressFormat.JPEG, 40, reencoded);
            assertTrue(Arrays.equals(quantTable(reencoded.toByteArray()), quantTable(jpeg)));
        }
        synchronized (app.server.store()) {
            Map<String, Object> aCase = app.server.store().caseByNumber(5100);
            // All three photos are registered with the case, not just placed in the bucket.
            assertEquals(3, ((List<?>) aCase.get("photos")).size());
            List<?> damages = (List<?>) aCase.get("damages");
            assertEquals(1, damages.size());
            assertEquals("dent", ((Map<?, ?>) damages.get(0)).get("damageComment"));
            // One upload log per photo with destination 301.
            long logged = app.server.store().uploadLogs.stream().filter(l -> ((Map<?, ?>) l).get("destination").equals(301L)).count();
            assertEquals(3, logged);
        }
        // The case is marked uploaded and its photos are gone from the device.
        assertTrue(EntriesDBAdapter.getInstance().getCases(true).isEmpty());
        assertEquals("5100", EntriesDBAdapter.getInstance().getCases(false).get(0).caseNumber);
        for (File photo : photos) assertFalse(photo.exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a real decoder, which finds no picture in other bytes
    public void aPhotoFileThatDoesNotDecodeIsUploadedAsItIs() throws Exception {
        Intent intent = createCase("1001");
        // Overwrites the first photo (position 6) with bytes no decoder accepts, so stamping
        // cannot happen.
        Files.write(photos.get(0).toPath(), "no picture".getBytes());
        SyncActivity sync = open(intent);
        awaitMessage(sync, sync.getString(R.string.upload_successful));
        // The bytes arrive unchanged under the photo's key.
        assertEquals("no picture", new String(get("https://damagecase.s3.amazonaws.com/5100/0/6.jpg")));
    }

    @Test
    public void refusedStorageKeysKeepThePhotosShowTheErrorDetailsAndRetrySucceeds() throws Exception {
        Map<String, Object> company;
        Object keyId;
        synchronized (app.server.store()) { // the company's storage keys are revoked
            company = app.server.store().companies.get(0);
            // put returns the previous key id, kept to restore it before the retry.
            keyId = company.put("accessKeyId", "AKIAREVOKED");
        }
        SyncActivity sync = open(createCase("1001"));
        // The message has a "1-" prefix here; a network loss after the first photo gives "6-"
        // instead.
        awaitMessage(sync, "1-Upload unsuccessful");
        assertEquals("1-Upload unsuccessful", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, sync.findViewById(R.id.errorTextView).getVisibility());
        // A failed upload deletes no photo and keeps all three rows.
        for (File photo : photos) assertTrue(photo.exists());
        assertEquals(3, EntriesDBAdapter.getInstance().getCases(true).get(0).photos.size());

        sync.findViewById(R.id.errorDetailsButton).performClick();
        AlertDialog details = (AlertDialog) Await.until(ShadowDialog::getLatestDialog);
        String message = ((TextView) details.findViewById(android.R.id.message)).getText().toString();
        // The details start with the app's message, followed by the storage service's error text.
        assertTrue(message, message.startsWith("1-Upload unsuccessful\n\nThe AWS Access Key Id you provided does not exist"));

        synchronized (app.server.store()) {
            // With the original key restored, the retry from the dialog can succeed.
            company.put("accessKeyId", keyId);
        }
        retryUploadsEveryPhoto(sync, details);
    }

    @Test
    public void networkLostDuringTheUploadKeepsTheRestAndRetryUploadsThem() throws Exception {
        Intent intent = createCase("1001");
        SyncActivity sync;
        // Holding the store lock blocks the worker's first request inside the server, so the
        // network can be removed between photos.
        synchronized (app.server.store()) {
            sync = open(intent);
            awaitRequestHeld(); // the first photo has passed the network check
            // A null active network makes the next photo's network check fail.
            shadowOf(connectivity).setActiveNetworkInfo(null);
        }
        awaitMessage(sync, "6-Upload unsuccessful");
        // The first photo was uploaded and deleted; the other two stay for the retry.
        assertFalse(photos.get(0).exists());
        assertTrue(photos.get(1).exists());
        assertTrue(photos.get(2).exists());
        synchronized (app.server.store()) {
            Map<String, Object> aCase = app.server.store().caseByNumber(5100);
            assertEquals(1, ((List<?>) aCase.get("photos")).size());
            assertEquals(4L, ((Number) aCase.get("status")).longValue()); // the rent status call
        }

        // Restores the network saved in setUp before retrying.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        sync.findViewById(R.id.errorDetailsButton).performClick();
        AlertDialog details = (AlertDialog) Await.until(ShadowDialog::getLatestDialog);
        retryUploadsEveryPhoto(sync, details);
    }

    @Test
    public void caseDeletedOnTheServerEndsWithCaseWasDeletedAndLeavesNothingLocal() throws Exception {
        // This list opens before any case exists and is resumed later alongside the other.
        ActivityController<UnsyncedCasesActivity> emptyList = Robolectric.buildActivity(UnsyncedCasesActivity.class).setup();
        Intent intent = createCase("1001");
        // Opened after the case is created, so it starts with one row.
        ActivityController<UnsyncedCasesActivity> list = Robolectric.buildActivity(UnsyncedCasesActivity.class).setup();
        RecyclerView cases = list.get().findViewById(R.id.recyclerView);
        assertEquals(1, cases.getAdapter().getItemCount());
        synchronized (app.server.store()) {
            // The server now treats case 5100 as deleted, which the upload must detect.
            app.server.store().caseByNumber(5100).put("deleted", true);
        }
        SyncActivity sync = open(intent);
        awaitMessage(sync, sync.getString(R.string.case_was_deleted));
        assertTrue(EntriesDBAdapter.getInstance().getCases(true).isEmpty());
        // Nothing is kept locally: neither the case row nor its photos.
        for (File photo : photos) assertFalse(photo.exists());
        // The unsynced-cases lists reload when they come back.
        emptyList.pause().resume();
        // Resuming reloads the list; the case is gone, so the adapter is empty.
        list.pause().resume();
        assertEquals(0, cases.getAdapter().getItemCount());
    }

    @Test
    public void maineRetryButtonSyncsAllPendingCasesWhileNoSyncRuns() throws Exception {
        Intent first = createCase("1001");
        // Unit 1002 is out, so this creates return photos instead of a new case.
        Intent second = createCase("1002"); // return photos for its open case 5001
        CaseDataSet firstCase = (CaseDataSet) first.getSerializableExtra("extra_case_data_set");
        Maine main = Robolectric.buildActivity(Maine.class).setup().get();
        Await.until(() -> main.findViewById(R.id.takePhotosButton).isEnabled());
        // Pending cases exist and no sync runs, so Maine offers retry.
        assertEquals(View.VISIBLE, main.findViewById(R.id.retryButton).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.retryText).getVisibility());

        SyncActivity sync;
        Maine whileSyncing;
        // Holding the store lock keeps the second case's upload in flight while the checks below
        // run.
        synchronized (app.server.store()) {
            sync = open(second);
            awaitRequestHeld();
            whileSyncing = Robolectric.buildActivity(Maine.class).setup().get();
            // A Maine built while a sync runs hides retry.
            assertEquals(View.GONE, whileSyncing.findViewById(R.id.retryButton).getVisibility());
            // While a sync runs, SyncActivity does not open for another case.
            Intent unsynced = new Intent(context, UnsyncedCaseActivity.class).putExtra("extra_case_data_set", firstCase);
            // Asking to sync the first case during that sync shows a wait toast and starts no
            // activity.
            Activity unsyncedCase = Robolectric.buildActivity(UnsyncedCaseActivity.class, unsynced).setup().get();
            unsyncedCase.findViewById(R.id.syncButton).performClick();
            assertEquals(context.getString(R.string.please_wait_for_currernt_sync), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(unsyncedCase).getNextStartedActivity());
        }
        // The first case still waits: the success asks for more, and Maine shows its retry controls.
        View retry = whileSyncing.findViewById(R.id.retryButton);
        // Once the lock is released, the second upload finishes and Maine shows retry again
        // because the first case is still pending.
        Await.until(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(WorkInfo.State.SUCCEEDED, uploadFinished());
        assertEquals(100, ((ProgressBar) sync.findViewById(R.id.uploadProgressBar)).getProgress());

        // With wifi_only set, retry refuses with settings_require_wifi and stays visible.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("wifi_only", true).commit();
        retry.performClick();
        assertEquals(context.getString(R.string.settings_require_wifi), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, retry.getVisibility());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("wifi_only", false).commit();
        // Without it, retry hides itself and uploads the first case.
        retry.performClick();
        assertEquals(View.GONE, retry.getVisibility());
        Await.until(() -> context.getString(R.string.upload_successful).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, whileSyncing.findViewById(R.id.retryText).getVisibility());
        assertTrue(EntriesDBAdapter.getInstance().getCases(true).isEmpty());
        synchronized (app.server.store()) {
            // Case 5100 has its three photos, as does the returned case 5001.
            assertEquals(3, ((List<?>) app.server.store().caseByNumber(5100).get("photos")).size());
            Map<String, Object> returned = app.server.store().caseByNumber(5001);
            assertEquals(3, ((List<?>) returned.get("photos")).size());
            // The returned case's status becomes 1.
            assertEquals(1L, ((Number) returned.get("status")).longValue());
            assertTrue(returned.containsKey("driverNameIn")); // the driver status call of a return
        }
    }

    @Test
    public void portalAndShareLinksOpenTheCasesUrlsFromTheServer() throws Exception {
        SyncActivity sync = open(createCase("1001"));
        awaitMessage(sync, sync.getString(R.string.upload_successful));

        // The portal URL comes from the server for case 5100.
        sync.findViewById(R.id.reviewPortalButton).performClick();
        Intent portal = Await.nextStartedActivity(sync);
        assertEquals(Intent.ACTION_VIEW, portal.getAction());
        assertEquals("https://app.claims.example/case/5100", portal.getDataString());

        sync.findViewById(R.id.shareCaseButton).performClick();
        Intent share = Await.nextStartedActivity(sync);
        synchronized (app.server.store()) {
            // The share link carries the case's share token from the store.
            assertEquals("https://app.claims.example/share/" + app.server.store().caseByNumber(5100).get("shareToken"), share.getDataString());
            // Once the case is deleted, the portal lookup fails; the toast shows "Error!" and no
            // activity starts.
            app.server.store().caseByNumber(5100).put("deleted", true);
        }

        sync.findViewById(R.id.reviewPortalButton).performClick();
        Await.until(() -> "Error!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(sync).getNextStartedActivity());
    }

    @Test
    public void foregroundNotificationCarriesTheUploadStatus() throws Exception {
        Intent intent = createCase("1001");
        SyncActivity sync;
        synchronized (app.server.store()) {
            sync = open(intent);
            // The worker is held in its first request, so the notification still reads 0%.
            awaitRequestHeld();
            // WorkManager's foreground service gets the intents the worker's setForegroundAsync sent.
            ServiceController<SystemForegroundService> service = Robolectric.buildService(SystemForegroundService.class).create();
            Notification notification = Await.until(() -> {
                // Each service start the worker caused is fed to startCommand until a notification
                // has been posted.
                for (Intent started; (started = shadowOf(context).getNextStartedService()) != null; ) service.withIntent(started).startCommand(0, 1);
                return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
                        .stream().findFirst().orElse(null);
            });
            assertEquals("Uploading: 0%", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Case 5100 uploading…", notification.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
            assertEquals(0, notification.extras.getInt(Notification.EXTRA_PROGRESS));
            // The service runs as a data sync foreground service.
            assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.get().getForegroundServiceType());
        }
        // Releasing the lock lets the upload finish, so no work is left running.
        awaitMessage(sync, sync.getString(R.string.upload_successful));
    }

    // ---- helpers ----

    /** Looks the car up on Maine, takes the required photos (stored as ECamera stores them) and presses Done on PictureSet. */
    private Intent createCase(String unitNumber) throws Exception {
        ((TextView) maine.findViewById(R.id.unit_id_textbox)).setText(unitNumber);
        maine.findViewById(R.id.takePhotosButton).performClick();
        Intent pictureSetIntent = Await.nextStartedActivity(maine);
        // The car is back, so Checkin asks yes and continues to the return PictureSet.
        if (pictureSetIntent.getComponent().getClassName().equals(Checkin.class.getName())) { // the car is back: return photos
            Activity checkin = Robolectric.buildActivity(Checkin.class, pictureSetIntent).setup().get();
            checkin.findViewById(R.id.radio_yes).performClick();
            checkin.findViewById(R.id.continueButton).performClick();
            pictureSetIntent = Await.nextStartedActivity(checkin);
        }
        // Photos are written before PictureSet is built, so the set sees all three; only position
        // 6 carries DAMAGE.
        for (int position : new int[]{6, 0, 3}) takePhoto(position, position == 6 ? DAMAGE : "[]");
        Activity pictureSet = Robolectric.buildActivity(PictureSet.class, pictureSetIntent).setup().get();
        pictureSet.findViewById(R.id.done).performClick();
        // Done must lead to SyncActivity, which the tests then build with open.
        Intent syncIntent = Await.nextStartedActivity(pictureSet);
        assertEquals(SyncActivity.class.getName(), syncIntent.getComponent().getClassName());
        return syncIntent;
    }

    private void takePhoto(int position, String damages) throws Exception {
        // carId and beforeAfter come from the app's myPref file, filled by the screens before;
        // missing keys fall back to 0 and "0".
        android.content.SharedPreferences myPref = context.getSharedPreferences("myPref", 0);
        LocalFile file = new LocalFile(new ContextImp(context), CameraFormat.JPEG_PHOTO.id);
        // A plain white 800 x 600 JPEG at quality 90, so red pixels can come only from the stamp.
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(file.getUuidFile())) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        photos.add(file.getUuidFile());
        // The row ties the file's uuid to the case, side, position, damages and the current
        // template's id.
        EntriesDBAdapter.getInstance().insertPhotoRow(Integer.parseInt(myPref.getString("carId", "0")), myPref.getString("beforeAfter", "0"),
                String.valueOf(position), "2024-06-01 10:00:00", false, CameraFormat.JPEG_PHOTO.id, file.uuid, damages,
                RepositoryLab.get(context).getTemplateRepository().getTemplate().id);
    }

    private static SyncActivity open(Intent intent) {
        return Robolectric.buildActivity(SyncActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void awaitMessage(SyncActivity sync, String message) {
        // Compares text only, so only the message text marks the end of an upload.
        Await.until(() -> message.equals(text(sync, R.id.messageTextView)));
    }

    /** Waits (holding the stand-in's store) until a request from the app waits for the stand-in. */
    /** Retry from the error details dialog: the case then uploads all three photos. */
    private void retryUploadsEveryPhoto(SyncActivity sync, AlertDialog details) {
        // The positive button retries the upload of the same case.
        details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitMessage(sync, sync.getString(R.string.upload_successful));
        // After a successful retry every photo file, including ones kept by the failure, is
        // deleted.
        for (File photo : photos) assertFalse(photo.exists());
        synchronized (app.server.store()) {
            assertEquals(3, ((List<?>) app.server.store().caseByNumber(5100).get("photos")).size());
        }
    }

    /** The state of the one upload work, once it has finished. */
    private WorkInfo.State uploadFinished() {
        // Returns null while the work runs, so the wait keeps polling until it reaches a finished
        // state.
        return Await.until(() -> {
            try {
                // Takes the first work with the worker's tag; the test expects only one.
                WorkInfo work = WorkManager.getInstance(context).getWorkInfosByTag(SyncCaseWorker.TAG).get().get(0);
                return work.getState().isFinished() ? work.getState() : null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private static void awaitRequestHeld() {
        // The server thread is BLOCKED only while waiting to enter the store monitor the test
        // holds, i.e. while it is handling an app request.
        Await.until(() -> Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("stand-in-server") && t.getState() == Thread.State.BLOCKED));
    }

    private static byte[] get(String url) throws Exception {
        // Reads the whole body at the given URL.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The JPEG's first quantisation table (it follows from the quality it was written at). */
    private static byte[] quantTable(byte[] jpeg) {
        // 0xFF 0xDB marks a quantisation table; the 69 bytes taken are the marker (2), the length
        // (2), one precision/id byte and 64 table entries, from the first match only.
        for (int i = 0; i + 1 < jpeg.length; i++) {
            if ((jpeg[i] & 0xFF) == 0xFF && (jpeg[i + 1] & 0xFF) == 0xDB) return Arrays.copyOfRange(jpeg, i, i + 69);
        }
        // null when no table marker is found.
        return null;
    }

    /** Lines of red text in the picture's right half: bands of rows holding red pixels. */
    private static int redLines(Bitmap bitmap) {
        int lines = 0;
        boolean inLine = false;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            boolean red = false;
            // Only the right half is scanned, and scanning of a row stops at its first red pixel.
            for (int x = bitmap.getWidth() / 2; x < bitmap.getWidth() && !red; x++) {
                int c = bitmap.getPixel(x, y);
                // Red means a strong red channel with weak green and blue, which the white
                // background never meets.
                red = Color.red(c) > 180 && Color.green(c) < 90 && Color.blue(c) < 90;
            }
            // Counts only rows where red starts after a non-red row; red rows 10 to 20 and 26 to
            // 30 with clear rows between give 2.
            if (red && !inLine) lines++;
            inLine = red;
        }
        return lines;
    }
}
