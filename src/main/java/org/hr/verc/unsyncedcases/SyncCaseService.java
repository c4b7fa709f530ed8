/*
 * Uploads locally stored case photos to cloud storage in the background, then asks a web API to
 * confirm them, and keeps the user informed through a progress notification and local broadcasts.
 * Work arrives through enqueueWork with one case, or with no case, in which case the cases
 * returned by getCases(true) are synced one after another until one ends in an error broadcast.
 * For each case, syncCase first sends the driver-status or insurance call, then uploadPhotos
 * stamps undated JPEGs, puts each file to storage, posts the list of stored photos and, from the
 * server's reply, deletes confirmed photos from the database and disk. The per-job state
 * (syncStatusData, statusStringBuilder, reports, checkForMore) is reset in onHandleWork and again
 * per case in syncAllCases, and the static syncInProgress flag is true from onCreate until
 * onDestroy. Receivers register with getIntentFilter and read the payload with getSyncStatusData.
 */
package org.hr.verc.unsyncedcases;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.hr.damageid.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.hr.model.CameraFormat;
import org.hr.model.CaseDataSet;
import org.hr.model.PhotoDataSet;
import org.hr.model.ReportDataSet;
import org.hr.verc.CloudPath;
import org.hr.verc.CloudStorageFactory;
import org.hr.verc.CloudStorageInterface;
import org.hr.verc.ContextImp;
import org.hr.verc.EntriesDBAdapter;
import org.hr.verc.JsonHelper;
import org.hr.verc.LocalFile;
import org.hr.verc.PreferenceLab;
import org.hr.verc.Utils;
import org.hr.verc.companysettings.CompanySettingsPreferences;
import org.hr.verc.driver.DriverPreferences;
import org.hr.verc.rectangledemo.DamageCircle;
import org.hr.webapi.SyncWebApi;
import org.hr.webapi.WebApiManager;

import retrofit2.Response;

/**
 * JobIntentService runs onHandleWork on a background thread for one queued intent at a time, so
 * the instance fields below are reused by every intent this service instance handles.
 */
public class SyncCaseService extends JobIntentService {
    private static final String TAG = "SyncCaseService";

    /**
     * UPLOADING is sent for progress steps, the success action ends a case, and the check-for-more
     * action replaces it when a single-case job finishes while unsynced cases remain; the error
     * action ends a case that failed.
     */
    public static final String UPLOADING_ACTION = "action_uploading";
    public static final String UPLOAD_SUCCESS_ACTION = "action_upload_success";
    public static final String UPLOAD_SUCCESS_CHECK_FOR_MORE_ACTION = "action_upload_success_check_for_more";
    public static final String UPLOAD_ERROR_ACTION = "action_upload_error";

    /**
     * JobIntentService requires the same job id for every enqueueWork call that targets this
     * service class.
     */
    private static final int JOB_ID = 5126;

    private static final String CASE_DATA_SET_EXTRA = "extra_case_data_set";
    private static final String SYNC_STATUS_DATA_EXTRA = "extra_sync_status_data";

    /**
     * Static so other code can test it without a reference to the service; onCreate sets it and
     * onDestroy clears it.
     */
    public static boolean syncInProgress = false;

    /**
     * True only for a single-case job; it makes sendLocalBroadcast re-query the database on
     * success.
     */
    private boolean checkForMore;

    private NotificationManagerCompat notificationManager;
    private EntriesDBAdapter dbHelper;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * One Intent is reused for every broadcast, so its action always holds the last action sent;
     * syncAllCases reads it back after each case to detect an error.
     */
    private Intent broadcastIntent;

    private SyncWebApi syncWebApi;

    /**
     * Mutated in place and rebroadcast at each step; statusStringBuilder collects one line per
     * photo so status shows the whole history of the case.
     */
    private SyncStatusData syncStatusData;
    private StringBuilder statusStringBuilder;

    /**
     * Device and app details copied into every ReportDataSet sent by logPhotos.
     */
    private String version;
    private String uuid;
    private String appVersion;
    private String platform;

    private DriverPreferences driverPreferences;
    private CompanySettingsPreferences companySettingsPreferences;

    /**
     * The case travels as an extra and is read back with getSerializableExtra in onHandleWork;
     * passing no case is only possible by enqueuing an intent without this extra.
     */
    public static void enqueueWork(Context context, CaseDataSet caseDataSet) {
        Intent intent = new Intent(context, SyncCaseService.class);
        intent.putExtra(CASE_DATA_SET_EXTRA, caseDataSet);

        enqueueWork(context, SyncCaseService.class, JOB_ID, intent);
    }

    /**
     * Returns null when the intent carries no status extra.
     */
    public static SyncStatusData getSyncStatusData(Intent intent) {
        return (SyncStatusData)intent.getSerializableExtra(SYNC_STATUS_DATA_EXTRA);
    }

    public static IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UPLOADING_ACTION);
        intentFilter.addAction(UPLOAD_SUCCESS_ACTION);
        intentFilter.addAction(UPLOAD_ERROR_ACTION);
        intentFilter.addAction(UPLOAD_SUCCESS_CHECK_FOR_MORE_ACTION);

        return intentFilter;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        syncWebApi = WebApiManager.getInstance().getSyncWebApi();
        dbHelper = EntriesDBAdapter.getInstance();
        notificationManager = NotificationManagerCompat.from(this);
        // Notification channels are required from Android O; the builder in uploadPhotos posts to
        // this "default" channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "default", "Default notification channel", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager m = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            m.createNotificationChannel(channel);
        }
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastIntent = new Intent(UPLOADING_ACTION);

        companySettingsPreferences = PreferenceLab.get(getApplicationContext()).getCompanySettingsPreferences();
        driverPreferences = PreferenceLab.get(getApplicationContext()).getDriverPreferences();

        // The version name is only used in upload reports, so a lookup failure falls back to a
        // fixed text rather than stopping the job.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = "Unknown";
        }
        version = Build.VERSION.RELEASE;
        uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        platform = Build.MODEL;
        syncInProgress = true;
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Fresh state for every queued intent, so nothing from an earlier job leaks into this one.
        syncStatusData = new SyncStatusData();
        statusStringBuilder = new StringBuilder();
        reports = new ArrayList<>();

        CaseDataSet caseDataSet = (CaseDataSet)intent.getSerializableExtra(CASE_DATA_SET_EXTRA);

        // Without a case extra every unsynced case is processed, and check-for-more stays off
        // because the loop itself walks all cases.
        if (caseDataSet == null) {
            checkForMore = false;
            syncAllCases();
        }
        else {
            syncStatusData.caseDataSet = caseDataSet;
            checkForMore = true;
            syncCase(caseDataSet);
        }
    }

    /**
     * The status or insurance call is sent before the photo check, so it happens even for a case
     * without photos. uploadPhotos needs a non-empty photo list because it divides 100 by the
     * photo count.
     */
    private void syncCase(CaseDataSet caseDataSet) {
        CloudStorageInterface cloudStorage = CloudStorageFactory.create(new ContextImp(getApplicationContext()));
        updateStatusAndInsurance(caseDataSet);

        if (caseDataSet.photos.isEmpty()) {
            dbHelper.deleteCaseNoPhotos(caseDataSet._id);
            syncStatusData.message = "No photos.";
            sendLocalBroadcast(UPLOAD_SUCCESS_ACTION, syncStatusData);
        }
        else {
            uploadPhotos(caseDataSet, cloudStorage);
        }
    }

    /**
     * Works on the list as it was read at the start; cases added later are left for another job.
     */
    private void syncAllCases() {
        List<CaseDataSet> cases = dbHelper.getCases(true);
        for (int i = 0; i < cases.size(); i++) {
            // Each case gets its own status object and builder so its broadcasts carry only its
            // own photo lines.
            checkForMore = false;
            // Each case reports only its own photos and error.
            syncStatusData = new SyncStatusData();
            statusStringBuilder = new StringBuilder();
            syncStatusData.caseDataSet = cases.get(i);
            syncCase(cases.get(i));

            // syncCase returns nothing, so the action of the last broadcast is the only outcome
            // signal; stopping after an error leaves the remaining cases for a later run.
            String action = broadcastIntent.getAction();
            if (action != null && action.equals(UPLOAD_ERROR_ACTION)) {
                break;
            }
        }
    }

    /**
     * Closes the shared database helper and clears the in-progress flag when the service finishes
     * all queued work.
     */
    @Override
    public void onDestroy() {
        if(dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }

        syncInProgress = false;
        super.onDestroy();
    }

    /**
     * Case with beforeAfter "1" sends the driver status, with the selected driver name only when
     * the company uses drivers; case "0" with insurance "1" sends the insurance call; other values
     * send nothing. Both calls run synchronously, and a failure is only logged so the photo upload
     * still proceeds. beforeAfter and insurance must be non-null.
     */
    private void updateStatusAndInsurance(CaseDataSet caseDataSet) {
        syncStatusData.message = "Updating status and insurance...";
        sendLocalBroadcast(UPLOADING_ACTION, syncStatusData);

        //SET DRIVER NAME AND UPDATE STATUS
        if (caseDataSet.beforeAfter.equals("1")) {

            SyncBody.UpdateDriverStatus update;
            if (companySettingsPreferences.isUsesDrivers()) {
                update = new SyncBody.UpdateDriverStatus(driverPreferences.getSelectedDriverName());
            } else {
                update = new SyncBody.UpdateDriverStatus(null);
            }

            try {
                syncWebApi.updateDriverStatus(getDIDAccessKey(caseDataSet.accessKey), caseDataSet.caseNumber, update).execute();
            }
            catch (Throwable t) {
                Log.e(TAG, "updateStatus", t);
            }
        }

        //INSURANCE CASE
        else if (caseDataSet.beforeAfter.equals("0") && caseDataSet.insurance.equals("1")) {
            try {
                syncWebApi.insure(getDIDAccessKey(caseDataSet.accessKey), caseDataSet.caseNumber, new SyncBody.Insurance()).execute();
            }
            catch (Throwable t) {
                Log.e(TAG, "insurance", t);
            }
        }
    }

    /**
     * Upload reports for the current case: destination 301 entries describe the storage put, 300
     * entries the server confirmation. logPhotos sends them by destination, and each ending path
     * clears the list.
     */
    private List<ReportDataSet> reports;

    /**
     * Photos move through two stages: each existing file is put to cloud storage, then the ids of
     * the stored ones are sent to the server, whose reply decides what is deleted locally. Every
     * ending path sends one final broadcast, success or error, and each error path also bumps the
     * upload count and timestamp.
     */
    private void uploadPhotos(CaseDataSet caseDataSet, CloudStorageInterface cloudStorage) {
        List<PhotoDataSet> notUploadedPhotos = new ArrayList<>();
        List<PhotoDataSet> uploadedPhotos = new ArrayList<>();
        boolean incomplete = false;

        // Only used to set the network problem flag in updateCountAndTimestamp.
        SharedPreferences sharedPreferences = getSharedPreferences("myPref", Context.MODE_PRIVATE);

        // Starts at the list size and is lowered for each missing file, so it ends as the number
        // of photos that existed on disk.
        int photosCount = caseDataSet.photos.size();
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().setSummaryText("2131820597" + caseDataSet.caseNumber + " 2131820787");
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "default")
                .setSmallIcon(R.drawable.notification_done)
                .setContentTitle("2131820784: 0%")
                .setProgress(100, 0, false)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setStyle(bigTextStyle);
        // The notification id comes from the case _id, so progress for each case updates a single
        // notification.
        showNotification(caseDataSet._id, notificationBuilder.build());

        syncStatusData.message = "2131820784: 0%";
        sendLocalBroadcast(UPLOADING_ACTION, syncStatusData); /* report initial sync status */

        // Integer division: 3 photos give 33, so progress after the last photo reads 99; more than
        // 100 photos give 0.
        int percentage = 100 / photosCount;

        for(int i=0; i<caseDataSet.photos.size(); i++) {
            PhotoDataSet p = caseDataSet.photos.get(i);
            LocalFile localFile = new LocalFile(new ContextImp(this), p.format, p.uuid);
            File photoFile = localFile.getUuidFile();

            // A missing file gets no report and lands in neither list, so it is not counted as a
            // failure.
            if (!photoFile.exists()) {
                photosCount--;
                continue;
            }

            //DATE PUT AND SETTING COMPRESSION
            if (p.isDated.equals("0") && (p.format == CameraFormat.JPEG_PHOTO.id)) {
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                // Canvas needs a mutable bitmap to draw on, so decoding must return one.
                bitmapOptions.inMutable = true;

                FileOutputStream outputStream = null;
                try {
                    Bitmap myBitmap = BitmapFactory.decodeFile(photoFile.getPath(), bitmapOptions);
                    drawTextOnBitmap(myBitmap, p.formatDate, caseDataSet.licensePlate, "");

                    //COMPRESS
                    String compress = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("photo_compression", "75");
                    // A file that does not decode is left as it is and uploaded unstamped.
                    if (myBitmap != null) {
                        // Writes over the original file, so the stamped image replaces the
                        // unstamped one that will be uploaded.
                        outputStream = new FileOutputStream(photoFile.getPath());
                        myBitmap.compress(Bitmap.CompressFormat.JPEG, Integer.parseInt(compress), outputStream);
                        // The dated mark is recorded only after the re-encoded image has been
                        // written.
                        dbHelper.updateDatePut(p.localCaseId, p.beforeAfter, p.photoId);
                    }
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "photo.getPath", e);
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // caseNumber, beforeAfter and photoId must be numeric strings, as they are parsed to
            // build the storage path.
            String cloudPath = CloudPath.build(Long.valueOf(caseDataSet.caseNumber), Integer.valueOf(caseDataSet.beforeAfter), Integer.valueOf(p.photoId), p.format);

            // Checked before each photo, so losing the network midway fails the remaining photos
            // one by one; the title advances but the progress bar does not.
            if(!Utils.isNetworkAvailable(getApplicationContext())){
                statusStringBuilder.append("Photo ").append(p.photoId).append(" - Fail").append(" - Network unavailable.").append("\n");
                syncStatusData.status = statusStringBuilder.toString();

                sendLocalBroadcast(UPLOADING_ACTION, syncStatusData);
                notificationBuilder
                        .setContentTitle("2131820784: " + percentage * (i + 1) + "%");
                bigTextStyle.bigText(syncStatusData.status);
                showNotification(caseDataSet._id, notificationBuilder.build());
                notUploadedPhotos.add(p);
            }
            else if(cloudStorage.putObject(cloudPath, photoFile) == CloudStorageInterface.STATUS_UPLOAD_SUCCESS) {
                uploadedPhotos.add(p);

                // The progress shown is the per-photo share times the number of photos handled,
                // e.g. 4 photos give 25, 50, 75, 100.
                syncStatusData.message = "2131820784: " + percentage * (i + 1) + "%";
                syncStatusData.progress = percentage * (i + 1);
                // Size in megabytes is bytes divided by 1,000,000, so 2,500,000 bytes is shown as
                // "2.50Mb".
                statusStringBuilder.append("Photo ").append(p.photoId).append(" - Success").append(" (").append(String.format(Locale.getDefault(), "%.2f", ((float)photoFile.length()) / 1000000)).append("Mb)").append("\n");
                syncStatusData.status = statusStringBuilder.toString();

                sendLocalBroadcast(UPLOADING_ACTION, syncStatusData);
                notificationBuilder
                        .setContentTitle("2131820784: " + percentage * (i + 1) + "%")
                        .setProgress(100, percentage * (i + 1), false)
                        .setOngoing(true);
                bigTextStyle.bigText(syncStatusData.status);
                showNotification(caseDataSet._id, notificationBuilder.build());
            }
            else {
                statusStringBuilder.append("Photo ").append(p.photoId).append(" - Fail").append("\n");
                syncStatusData.status = statusStringBuilder.toString();
                // The storage exception is passed to receivers so they can show why this photo
                // failed.
                syncStatusData.throwable = cloudStorage.getException();

                sendLocalBroadcast(UPLOADING_ACTION, syncStatusData);
                notificationBuilder
                        .setContentTitle("2131820784: " + percentage * (i + 1) + "%")
                        .setOngoing(true);
                bigTextStyle.bigText(syncStatusData.status);
                showNotification(caseDataSet._id, notificationBuilder.build());

                notUploadedPhotos.add(p);
            }

            // Each photo that existed gets a destination 301 report with its file size, whatever
            // the outcome of its put.
            reports.add(new ReportDataSet("0", caseDataSet.caseNumber, p.photoId, p.beforeAfter, 301, photoFile.length(), String.valueOf(System.currentTimeMillis()), null, true, version, platform, appVersion, uuid));
        }

        // The storage-stage reports are sent before the server is asked to confirm anything.
        logPhotos(301, caseDataSet.accessKey);

        // If nothing reached storage, the server is not called and the case ends with error "1-".
        if (uploadedPhotos.size() == 0) {
            notificationBuilder.setContentTitle("1-Upload unsuccessful").setOngoing(false);
            showNotification(caseDataSet._id, notificationBuilder.build());
            syncStatusData.message = "1-Upload unsuccessful";
            sendLocalBroadcast(UPLOAD_ERROR_ACTION, syncStatusData);
            reports.clear();
            updateCountAndTimestamp(caseDataSet, sharedPreferences);
        }
        else {
            notificationBuilder.setContentTitle(getApplicationContext().getResources().getString(R.string.upload_verifying)).setOngoing(true);
            showNotification(caseDataSet._id, notificationBuilder.build());
            syncStatusData.message = getApplicationContext().getResources().getString(R.string.upload_verifying);
            sendLocalBroadcast(UPLOADING_ACTION, syncStatusData);

            StringBuilder photosString = new StringBuilder(), formatString = new StringBuilder();
            Map<String, List<DamageCircle>> allDamages = new HashMap<>();

            // Marks the upload as incomplete when some existing photos did not reach storage.
            if (photosCount != uploadedPhotos.size()) {
                incomplete = true;
            }

            // Ids and formats are joined in the same order, so two photos 3 and 5 in format 1 give
            // "3,5" and "1,1". Damages are keyed by photo id, so a repeated id keeps only the last
            // damages.
            for (int j = 0; j < uploadedPhotos.size(); j++) {
                PhotoDataSet p = uploadedPhotos.get(j);
                photosString.append(p.photoId);
                formatString.append(p.format);
                allDamages.put(p.photoId, JsonHelper.getInstance().getDamagesFromJson(p.jsonDamages));

                if (j != uploadedPhotos.size() - 1) {
                    photosString.append(",");
                    formatString.append(",");
                }
            }

            StringBuilder seeSomethingStringBuilder = new StringBuilder();
            List<String> seeSomethingPhotos = new ArrayList<>();

            // Collects the ids of stored photos whose seeSomething flag is "1" and joins them by
            // commas, e.g. "5" or "3,5".
            for (int l = 0; l < uploadedPhotos.size(); l++) {
                if (uploadedPhotos.get(l).seeSomething.equals("1")) {
                    seeSomethingPhotos.add(uploadedPhotos.get(l).photoId);
                }
            }

            for (int k = 0; k < seeSomethingPhotos.size(); k++) {
                seeSomethingStringBuilder.append(seeSomethingPhotos.get(k));

                if (k != seeSomethingPhotos.size() - 1) {
                    seeSomethingStringBuilder.append(",");
                }
            }

            // HashMap iteration order is not defined, so the flattened damages are not in photo
            // order.
            List<DamageCircle> damagesFlatList = new ArrayList<>();

            for (String key : allDamages.keySet()) {
                List<DamageCircle> oneDamages = allDamages.get(key);
                if (oneDamages != null) {
                    damagesFlatList.addAll(oneDamages);
                }
            }

            SyncBody.Upload upload = new SyncBody.Upload(caseDataSet.beforeAfter, photosString.toString(), incomplete ? 1 : 0, seeSomethingStringBuilder.toString(), formatString.toString(), damagesFlatList);

            Response<UploadResponse> response = null;
            UploadResponse uploadResponse = null;
            // The call runs synchronously on the worker thread; an exception or a non-2xx response
            // leaves uploadResponse null.
            try {
                response = syncWebApi.uploadPhotos(getDIDAccessKey(caseDataSet.accessKey), caseDataSet.caseNumber, upload).execute();
                if (response.isSuccessful()) {
                    uploadResponse = response.body();
                }
            }
            catch(Throwable t) {
                Log.e(TAG, "syncWebApi.uploadPhotos", t);
            }

            // With no usable reply the case ends with an error that starts with the case's stored
            // upload count.
            if (response == null || uploadResponse == null) {
                notificationBuilder.setContentTitle(caseDataSet.uploadCount + "-Upload unsuccessful.").setOngoing(false);
                showNotification(caseDataSet._id, notificationBuilder.build());
                syncStatusData.message = caseDataSet.uploadCount + "-Upload unsuccessful.";
                sendLocalBroadcast(UPLOAD_ERROR_ACTION, syncStatusData);
                reports.clear();
                setRentStatus(caseDataSet);
                updateCountAndTimestamp(caseDataSet, sharedPreferences);
                return;
            }

            // Only a msg of "5" leads to the confirmation handling; any other value falls through
            // to error "4-" below.
            if (uploadResponse.msg.equals("5")) {
                boolean fullUpload = true;

                // When the confirmed count equals the number stored, every photo is confirmed and
                // gets a destination 300 report.
                if (uploadedPhotos.size() == Integer.parseInt(uploadResponse.num)) {
                    for(int j = 0; j < uploadedPhotos.size(); j++) {
                        PhotoDataSet p = uploadedPhotos.get(j);
                        reports.add(new ReportDataSet("0", caseDataSet.caseNumber, p.photoId, p.beforeAfter, 300, null, String.valueOf(System.currentTimeMillis()), null, false, version, platform, appVersion, uuid));
                    }
                }
                else {
                    // The fail field holds one id or several separated by commas, so "3,7" gives
                    // ["3", "7"].
                    List<String> failedIDs = new ArrayList<>();
                    if (uploadResponse.fail.contains(",")) {
                        Collections.addAll(failedIDs, uploadResponse.fail.split(","));
                    } else {
                        failedIDs.add(uploadResponse.fail);
                    }

                    List<Integer> toRemovePositions = new ArrayList<>();

                    // A photo whose id is listed as failed gets a failed report and its position
                    // is kept for removal; a photo that matches none gets an ordinary report once
                    // the last failed id has been compared.
                    for (int j = 0; j < uploadedPhotos.size(); j++) {
                        PhotoDataSet p = uploadedPhotos.get(j);
                        for (int k = 0; k < failedIDs.size(); k++) {
                            if (p.photoId.equals(failedIDs.get(k))) {
                                toRemovePositions.add(j);
                                reports.add(new ReportDataSet("0", caseDataSet.caseNumber, p.photoId, p.beforeAfter, 300, null, String.valueOf(System.currentTimeMillis()), "Photos returned as failed in JSON from server upon calling uploadPhotos action", true, version, platform, appVersion, uuid));
                                break;
                            }

                            if (failedIDs.size() - 1 == k) {
                                reports.add(new ReportDataSet("0", caseDataSet.caseNumber, p.photoId, p.beforeAfter, 300, null, String.valueOf(System.currentTimeMillis()), null, false, version, platform, appVersion, uuid));
                            }
                        }
                    }

                    // Positions are sorted from high to low so that removing one index does not
                    // shift those still to be removed; [0, 2] is removed as 2 then 0.
                    Collections.sort(toRemovePositions, new Comparator<Integer>() {
                        @Override
                        public int compare(Integer lhs, Integer rhs) {
                            return rhs.compareTo(lhs);
                        }
                    });

                    for (int l = 0; l < toRemovePositions.size(); l++) {
                        // The int cast selects remove by index rather than remove by object.
                        uploadedPhotos.remove((int)toRemovePositions.get(l));
                    }
                }

                // Sends the confirmation-stage reports, both confirmed and failed ones.
                logPhotos(300, caseDataSet.accessKey);

                // If the server confirmed none of the stored photos, the case ends with error "5-"
                // and nothing local is deleted.
                if (uploadedPhotos.size() == 0) {
                    notificationBuilder.setContentTitle("5-Upload unsuccessful.").setOngoing(false);
                    showNotification(caseDataSet._id, notificationBuilder.build());
                    syncStatusData.message = "5-Upload unsuccessful";
                    sendLocalBroadcast(UPLOAD_ERROR_ACTION, syncStatusData);
                    reports.clear();
                    setRentStatus(caseDataSet);
                    updateCountAndTimestamp(caseDataSet, sharedPreferences);
                    return;
                }

                StringBuilder uploadedIdsBuilder = new StringBuilder();

                // When fewer photos were confirmed than existed, only the _ids of confirmed photos
                // are passed; a full upload passes an empty id string with fullUpload true. E.g. 4
                // existing photos and 3 confirmed give three ids joined by commas.
                if (photosCount != uploadedPhotos.size()) {
                    fullUpload = false;
                    for (int j = 0; j < uploadedPhotos.size(); j++) {
                        uploadedIdsBuilder.append(uploadedPhotos.get(j)._id);
                        if (j != uploadedPhotos.size() - 1) {
                            uploadedIdsBuilder.append(",");
                        }
                    }
                }

                dbHelper.deleteUploadedPhotos(fullUpload, caseDataSet._id, caseDataSet.caseNumber, caseDataSet.beforeAfter, uploadedIdsBuilder.toString());

                // Files are removed only for photos the server confirmed; the others stay on disk
                // for a retry.
                for(int j = 0; j < uploadedPhotos.size(); j++) {
                    PhotoDataSet p = uploadedPhotos.get(j);
                    LocalFile localFile = new LocalFile(new ContextImp(this), p.format, p.uuid);
                    File photo = localFile.getUuidFile();
                    if (photo.exists()) {
                        photo.delete();
                    }
                }

                if (fullUpload) {
                    // With serverDeleted "1", all local photos of this case side are removed as
                    // well, and the broadcast still counts as success.
                    if (uploadResponse.serverDeleted.equals("1")) {
                        notificationBuilder.setContentTitle(getResources().getString(R.string.case_was_deleted));
                        deleteCasePhotos(caseDataSet.caseNumber, caseDataSet.beforeAfter);
                        syncStatusData.message = getResources().getString(R.string.case_was_deleted);
                        sendLocalBroadcast(UPLOAD_SUCCESS_ACTION, syncStatusData);
                    } else {
                        notificationBuilder.setContentTitle(getApplicationContext().getResources().getString(R.string.upload_successful));
                        syncStatusData.message = getApplicationContext().getResources().getString(R.string.upload_successful);
                        sendLocalBroadcast(UPLOAD_SUCCESS_ACTION, syncStatusData);
                    }

                    // Reports were already sent by logPhotos, so the list is cleared before the
                    // next case uses it.
                    reports.clear();
                    notificationBuilder.setProgress(100, 100, false).setOngoing(false);
                    showNotification(caseDataSet._id, notificationBuilder.build());
                }
                else {
                    // Partial upload: the confirmed photos are already deleted, but the case still
                    // ends with error "6-", so syncAllCases stops here.
                    notificationBuilder.setContentTitle("6-Upload unsuccessful.").setOngoing(false);
                    showNotification(caseDataSet._id, notificationBuilder.build());
                    syncStatusData.message = "6-Upload unsuccessful";
                    sendLocalBroadcast(UPLOAD_ERROR_ACTION, syncStatusData);
                    reports.clear();
                    setRentStatus(caseDataSet);
                    updateCountAndTimestamp(caseDataSet, sharedPreferences);
                }

                return;
            }

            // Reached when the server replied with a msg other than "5".
            notificationBuilder.setContentTitle("4-Upload unsuccessful.").setOngoing(false);
            showNotification(caseDataSet._id, notificationBuilder.build());
            syncStatusData.message = "4-Upload unsuccessful.";

            sendLocalBroadcast(UPLOAD_ERROR_ACTION, syncStatusData);

            reports.clear();
            setRentStatus(caseDataSet);
            updateCountAndTimestamp(caseDataSet, sharedPreferences);
        }
    }

    /**
     * The case _id must parse as an int to serve as the notification id; otherwise the update is
     * skipped. Notifications are posted only when the notification permission is granted.
     */
    private void showNotification(String caseId, Notification notification) {
        int id = 0;
        try {
            id = Integer.parseInt(caseId);
        } catch (NumberFormatException ignored) {
            return;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            notificationManager.notify(id, notification);
        }
    }

    /**
     * Draws up to three red lines in a block at the bottom-right corner, the third line lowest and
     * each earlier line above it. uploadPhotos passes an empty location, so only the date and
     * plate are drawn; location must be non-null as its length is read.
     */
    public void drawTextOnBitmap(Bitmap bitmap, String placeAndDate, String leftOrLicensePlateText, String location) {
        if (bitmap == null) {
            return;
        }

        String firstLine = placeAndDate == null ? "" : placeAndDate;
        String secondLine = leftOrLicensePlateText == null ? "" : leftOrLicensePlateText;
        String thirdLine = location;

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        int textSize = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.text_on_upload_photo_size);
        int margin = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.text_on_upload_photo_margin);

        Canvas bitmapCanvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setTextSize(textSize);

        // the line with the most characters decides the x position of all lines
        String longestLine = secondLine.length() > firstLine.length() ? secondLine : firstLine;
        float width = paint.measureText(thirdLine.length() > longestLine.length() ? thirdLine : longestLine);
        float textHeight = paint.descent() - paint.ascent();

        float x = w - width - margin;
        // Baseline of the bottom line sits half a descent plus the margin above the bottom edge.
        float y = h - (paint.descent() / 2) - margin;

        if (!thirdLine.isEmpty()) {
            bitmapCanvas.drawText(thirdLine, x, y, paint);
            // Each line moves up by half the text height plus the margin; with a text height of 40
            // px and a margin of 10 px, lines are 30 px apart.
            y -= textHeight / 2 + margin;
        }
        if (!secondLine.isEmpty()) {
            bitmapCanvas.drawText(secondLine, x ,y, paint);
            y -= textHeight / 2 + margin;
        }
        if (!firstLine.isEmpty()) {
            bitmapCanvas.drawText(firstLine, x, y, paint);
        }
    }

    /**
     * Called on every failure path: updates the case's upload count and timestamp in the database
     * and sets the network problem flag in preferences. commit writes synchronously, which is
     * acceptable on this worker thread.
     */
    private void updateCountAndTimestamp(CaseDataSet c, SharedPreferences sharedPreferences) {
        dbHelper.updateUploadCount(c._id);

        // The timestamp is local time in the device's locale format pattern, e.g. "2024-01-31
        // 14:05:09" style.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String timestamp = sdf.format(new Date());
        dbHelper.updateUploadTimestamp(c._id, timestamp);

        sharedPreferences.edit().putInt("networkProblemAlert", 1).commit();
    }

    /**
     * Sends only the reports with the given destination; the call is made even when none match,
     * and a failure is only logged.
     */
    private void logPhotos(int destination, String authString) {
        List<SyncBody.Photo> syncPhotos = new ArrayList<>(reports.size());
        for(int i = 0; i < reports.size(); ++i) {
            if (reports.get(i).destination == destination) {
                syncPhotos.add(new SyncBody.Photo(reports.get(i)));
            }
        }

        try {
            syncWebApi.trackMobileUploadActivity(getDIDAccessKey(authString), syncPhotos).execute();
        } catch (Throwable t) {
            Log.e(TAG, "logPhotos", t);
        }
    }

    /**
     * Sends a status update with an empty body on each server-side failure path; a failure is only
     * logged.
     */
    private void setRentStatus(CaseDataSet c) {
        SyncBody.UpdateStatus update = new SyncBody.UpdateStatus();
        try {
            syncWebApi.updateStatus(getDIDAccessKey(c.accessKey), c.caseNumber, update).execute();
        } catch (Throwable t) {
            Log.e(TAG, "setRentStatus", t);
        }
    }

    /**
     * The database returns the ids of the photos it deleted, and since their formats are not known
     * here, a file path is tried for every camera format.
     */
    private void deleteCasePhotos(String caseNumber, String beforeAfter) {
        List<Integer> photoIds = Arrays.asList(dbHelper.deleteAllPhotos(caseNumber, beforeAfter));
        for (Integer photoId : photoIds) {
            for (CameraFormat cameraFormat : CameraFormat.values()) {
                LocalFile localFile = new LocalFile(new ContextImp(this), cameraFormat.id, null);
                File file = new File(localFile.getPath(Integer.valueOf(caseNumber), Integer.valueOf(beforeAfter), photoId));
                if (file.exists()) {
                    file.delete();
                }
            }
        }

        // Removes the empty before/after directory, then the case directory: always for side "0",
        // and for side "1" only once checkIfCaseUploaded reports side "0" uploaded.
        File beforeAfterDir = new File(getFilesDir(), "damageid/1.5/" + caseNumber + "/" + beforeAfter);
        if (beforeAfterDir.exists() && beforeAfterDir.listFiles().length == 0) {
            beforeAfterDir.delete();
        }

        if (beforeAfter.equals("0")) {
            File caseNumDir = new File(getFilesDir(), "damageid/1.5/" + caseNumber);
            if (caseNumDir.exists() && caseNumDir.listFiles().length == 0) {
                caseNumDir.delete();
            }
        }
        else if (beforeAfter.equals("1")) {
            if (dbHelper.checkIfCaseUploaded(caseNumber, "0")) {
                File caseNumDir = new File(getFilesDir(), "damageid/1.5/" + caseNumber);
                if (caseNumDir.exists() && caseNumDir.listFiles().length == 0) {
                    caseNumDir.delete();
                }
            }
        }
    }

    /**
     * A success broadcast in a single-case job re-reads the unsynced cases, attaches them to the
     * payload, and switches to the check-for-more action when any remain.
     */
    private void sendLocalBroadcast(String action, SyncStatusData syncStatusData) {
        if (action.equals(UPLOAD_SUCCESS_ACTION) && checkForMore) {
            syncStatusData.unsyncedCases = dbHelper.getCases(true);

            if (!syncStatusData.unsyncedCases.isEmpty()) {
                action = UPLOAD_SUCCESS_CHECK_FOR_MORE_ACTION;
            }
        }

        // The shared intent's action is overwritten here, which is what syncAllCases reads after
        // each case.
        broadcastIntent.setAction(action);
        broadcastIntent.putExtra(SYNC_STATUS_DATA_EXTRA, syncStatusData);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Every web API call passes the case's access key with this "DID " prefix.
     */
    private String getDIDAccessKey(String accessKey) {
        return "DID " + accessKey;
    }
}
