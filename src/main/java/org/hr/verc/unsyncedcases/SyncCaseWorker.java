/*
 * Uploads locally stored case photos in the background through WorkManager and reports progress to
 * the app. enqueueWork schedules a run for one case or for all unsynced cases. doWork wraps
 * syncWork, which sends each case through syncCase, updateStatusAndInsurance and uploadPhotos.
 * uploadPhotos stamps undated JPEGs, puts each file into cloud storage, tells the web API which
 * photos arrived, then deletes what the server accepted. Each stage reports through
 * sendLocalBroadcast, which reuses one Intent whose last action also decides the WorkManager
 * result, so the status, report and checkForMore fields are state shared across one run.
 */
package org.hr.verc.unsyncedcases;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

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
import java.util.Set;
import java.util.concurrent.TimeUnit;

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
import org.hr.verc.location.LocationLab;
import org.hr.webapi.SyncWebApi;
import org.hr.webapi.WebApiManager;

import retrofit2.Response;

/**
 * WorkManager creates a new worker instance for each run, so the instance fields below hold the
 * state of a single run only.
 */
public class SyncCaseWorker extends Worker {
    /**
     * Used both as the log tag and as the work tag, so observing or cancelling by this tag covers
     * every sync request enqueued here.
     */
    public static final String TAG = "SyncCaseWorker";
    /**
     * UPLOADING_ACTION marks progress. The other three actions are outcomes that syncWork maps to
     * a WorkManager result.
     */
    public static final String UPLOADING_ACTION = "action_uploading";
    public static final String UPLOAD_SUCCESS_ACTION = "action_upload_success";
    public static final String UPLOAD_SUCCESS_CHECK_FOR_MORE_ACTION = "action_upload_success_check_for_more";
    public static final String UPLOAD_ERROR_ACTION = "action_upload_error";
    /**
     * Keys of the input Data that enqueueWork writes and syncWork reads back.
     */
    private static final String CASE_NUMBER_EXTRA = "extra_case_number";
    private static final String BEFORE_AFTER_EXTRA = "extra_before_after";
    private static final String SYNC_STATUS_DATA_EXTRA = "extra_sync_status_data";
    private static final String SYNC_ALL_EXTRA = "extra_sync_all";
    /**
     * True only for a single-case run. It lets sendLocalBroadcast turn a success into
     * UPLOAD_SUCCESS_CHECK_FOR_MORE_ACTION when other unsynced cases remain.
     */
    private boolean checkForMore;
    /**
     * version holds the OS release string and uuid the device's ANDROID_ID; both are copied into
     * every ReportDataSet sent by logPhotos.
     */
    private String version;
    private String uuid;

    /**
     * A null caseDataSet schedules a run over all unsynced cases. Otherwise only the case number
     * and before/after flag travel in the request, and the worker reloads the case from the
     * database when it runs.
     */
    public static void enqueueWork(Context context, CaseDataSet caseDataSet) {
        Data.Builder builder = new Data.Builder();
        if (caseDataSet != null) {
            builder
                    .putString(CASE_NUMBER_EXTRA, caseDataSet.caseNumber)
                    .putString(BEFORE_AFTER_EXTRA, caseDataSet.beforeAfter);
        }

        // SYNC_ALL_EXTRA is true exactly when no case was given, so a single-case run never also
        // syncs everything.
        Data inputData = builder.putBoolean(SYNC_ALL_EXTRA, caseDataSet == null).build();


        boolean uploadWifiOnly = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("wifi_only", false);

        // With the wifi_only preference set, the request waits for an unmetered network instead of
        // any connection.
        NetworkType networkType = uploadWifiOnly ? NetworkType.UNMETERED : NetworkType.CONNECTED;

        // Result.retry() from syncWork reschedules with a linearly growing delay from this
        // 3-second base; WorkManager raises any delay below its own minimum backoff to that
        // minimum.
        OneTimeWorkRequest uploadWorkRequest =
                new OneTimeWorkRequest.Builder(SyncCaseWorker.class).setInputData(inputData)
                        .setConstraints(new Constraints.Builder().setRequiredNetworkType(networkType).build())
                        .setBackoffCriteria(
                                BackoffPolicy.LINEAR,
                                3,
                                TimeUnit.SECONDS)
                        .addTag(TAG).build();

        // A plain enqueue rather than unique work, so two calls for the same case produce two
        // independent requests.
        WorkManager
                .getInstance(context)
                .enqueue(uploadWorkRequest);
    }

    /**
     * All remote calls go through this API and are run synchronously with execute() on the worker
     * thread.
     */
    private SyncWebApi syncWebApi = WebApiManager.getInstance().getSyncWebApi();
    private LocalBroadcastManager localBroadcastManager;
    /**
     * One Intent is reused for every broadcast. Its current action is read back by syncWork and
     * syncAllCases as the outcome so far.
     */
    private Intent broadcastIntent;
    private SharedPreferences preferences;
    private EntriesDBAdapter dbHelper = EntriesDBAdapter.getInstance();
    private CompanySettingsPreferences companySettingsPreferences;
    private DriverPreferences driverPreferences;
    /**
     * Status of the case being synced; syncAllCases replaces it for each case so one case's log
     * does not leak into the next.
     */
    private SyncStatusData syncStatusData;
    /**
     * Collects one line per photo, so each broadcast carries the whole photo log of the case so
     * far.
     */
    private StringBuilder statusStringBuilder;
    /**
     * Upload events for the web API. uploadPhotos fills it, logPhotos sends it in batches, and
     * every exit of uploadPhotos after the photo loop clears it.
     */
    private List<ReportDataSet> reports;
    private String appVersion;
    private String platform;

    public SyncCaseWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "default" must match the channel id used by NotificationCompat.Builder in
            // createForegroundInfo. Creating a channel whose id already exists does not add a
            // second one, so this can run for every worker instance.
            String CHANNEL_ID = "default";
            CharSequence name = "Default notification channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
        broadcastIntent = new Intent(UPLOADING_ACTION);
        // The "myPref" store is the one that updateCountAndTimestamp writes networkProblemAlert
        // into.
        preferences = appContext.getSharedPreferences("myPref", Context.MODE_PRIVATE);
        companySettingsPreferences = PreferenceLab.get(appContext).getCompanySettingsPreferences();
        driverPreferences = PreferenceLab.get(appContext).getDriverPreferences();


        try {
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Reports then carry "Unknown" as the app version instead of leaving the field null.
            appVersion = "Unknown";
        }

        version = Build.VERSION.RELEASE;
        uuid = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        platform = Build.MODEL;
    }

    /**
     * SyncActivity refuses to open while syncInProgress is set, so it is held for the whole run.
     */
    @NonNull
    @Override
    public Result doWork() {
        // Set before any work and cleared in finally, so an exception thrown out of syncWork still
        // clears the flag.
        SyncCaseService.syncInProgress = true;
        try {
            return syncWork();
        } finally {
            SyncCaseService.syncInProgress = false;
        }
    }

    /**
     * Resets the per-run fields, syncs one case or all cases, then reads the last broadcast action
     * to choose retry, success or failure.
     */
    private Result syncWork() {
        syncStatusData = new SyncStatusData();
        statusStringBuilder = new StringBuilder();
        reports = new ArrayList<>();
        Data inputData = getInputData();
        String caseNumber = inputData.getString(CASE_NUMBER_EXTRA);
        String beforeAfter = inputData.getString(BEFORE_AFTER_EXTRA);
        boolean uploadAllCases = inputData.getBoolean(SYNC_ALL_EXTRA, false);

        if (uploadAllCases) {
            // The run already walks every unsynced case, so there is nothing further to point the
            // app to.
            checkForMore = false;
            syncAllCases();
        } else {
            // Reloaded by case number and before/after flag. The foreground notification starts at
            // 0% before any network work begins.
            CaseDataSet caseDataSet = dbHelper.getNotYetUploadedCase(caseNumber, beforeAfter);
            setForegroundAsync(createForegroundInfo(caseDataSet, "", getApplicationContext().getResources().getString(R.string.upload_status) + " " + 0 + "%", 0));
            syncStatusData.caseDataSet = caseDataSet;
            checkForMore = true;

            syncCase(caseDataSet);
        }

        // broadcastIntent starts out with UPLOADING_ACTION from the constructor. A run that
        // broadcasts nothing, such as syncAllCases over an empty list, therefore reaches the final
        // failure return rather than the null check.
        String action = broadcastIntent.getAction();

        if (action == null) {
            return Result.failure();
        }

        if (action.equals(UPLOAD_SUCCESS_ACTION) || action.equals(UPLOAD_SUCCESS_CHECK_FOR_MORE_ACTION)) {
            return Result.success();
        }

        if (action.equals(UPLOAD_ERROR_ACTION)) {

            // getRunAttemptCount is 0 on the first run. Runs 0, 1 and 2 ask for a retry, and an
            // error on the fourth run becomes failure, so a failing sync runs at most four times.
            return getRunAttemptCount() < 3 ? Result.retry() :
                    Result.failure();
        }

        // Any other action also ends as failure without a retry, including an UPLOADING_ACTION
        // left over from a run that sent no final broadcast.
        return Result.failure();
    }

    /**
     * A fresh cloud storage client is created per case. The status and insurance calls run first
     * whatever their outcome, then the case is either dropped or uploaded.
     */
    private void syncCase(CaseDataSet caseDataSet) {
        CloudStorageInterface cloudStorageInterface = CloudStorageFactory.create(new ContextImp(getApplicationContext()));

        updateStatusAndInsurance(caseDataSet);

        // This check must come before uploadPhotos, which divides 100 by the photo count and so
        // needs at least one photo. A case with no photos is removed locally and still counts as a
        // success.
        if (caseDataSet.photos.isEmpty()) {
            dbHelper.deleteCaseNoPhotos(caseDataSet._id);
            syncStatusData.message = "No photos.";
            sendLocalBroadcast(UPLOAD_SUCCESS_ACTION, syncStatusData);
        } else {

            uploadPhotos(caseDataSet, cloudStorageInterface);
        }
    }

    private void syncAllCases() {
        List<CaseDataSet> caseDataSetList = dbHelper.getCases(true);

        for (int i = 0; i < caseDataSetList.size(); i++) {
            // Reset for each case because a single-case success in this mode must not trigger the
            // check-for-more lookup.
            checkForMore = false;
            // Each case reports only its own photos and error.
            syncStatusData = new SyncStatusData();
            statusStringBuilder = new StringBuilder();
            syncStatusData.caseDataSet = caseDataSetList.get(i);
            syncCase(caseDataSetList.get(i));

            // Stopping at the first error keeps UPLOAD_ERROR_ACTION on the intent for syncWork. A
            // later success would overwrite it, and the run would not be retried.
            if (broadcastIntent.getAction() != null && broadcastIntent.getAction().equals(UPLOAD_ERROR_ACTION)) {
                break;
            }
        }
    }

    /**
     * For an after-side case ("1"), it sends the driver status; for a before-side case ("0") with
     * insurance "1", it sends the insurance call. Other combinations only broadcast the status
     * message.
     */
    private void updateStatusAndInsurance(CaseDataSet caseDataSet) {
        syncStatusData.message = "Updating status and insurance...";
        sendLocalBroadcast(UPLOADING_ACTION, syncStatusData);

        if (caseDataSet.beforeAfter.equals("1")) {
            // The selected driver's name is sent only when the company uses drivers; otherwise the
            // body carries null.
            SyncBody.UpdateDriverStatus updateDriverStatus = companySettingsPreferences.isUsesDrivers() ? new SyncBody.UpdateDriverStatus(driverPreferences.getSelectedDriverName()) :
                    new SyncBody.UpdateDriverStatus(null);
            try {
                syncWebApi.updateDriverStatus(getDIDAccessKey(caseDataSet.accessKey), caseDataSet.caseNumber, updateDriverStatus).execute();
            } catch (Throwable e) {
                Log.e(TAG, "updateStatus", e);
            }
        } else if (caseDataSet.beforeAfter.equals("0") && caseDataSet.insurance.equals("1")) {
            try {
                syncWebApi.insure(getDIDAccessKey(caseDataSet.accessKey), caseDataSet.caseNumber, new SyncBody.Insurance()).execute();
            } catch (Throwable e) {
                Log.e(TAG, "insurance", e);
            }
        }
    }

    /**
     * Builds the ongoing progress notification for a case. The numeric _id is the notification id,
     * so each case updates its own notification, and a non-numeric _id throws
     * NumberFormatException.
     */
    @NonNull
    private ForegroundInfo createForegroundInfo(CaseDataSet caseDataSet, String notificationMessage, String notificationTitle, int progress) {
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle()
                .bigText(notificationMessage)
                .setSummaryText(getApplicationContext().getResources().getString(R.string.case_) + caseDataSet.caseNumber + getApplicationContext().getResources().getString(R.string.uploading));
        // setOnlyAlertOnce lets the many progress updates replace the notification silently after
        // the first one.
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "default")
                .setSmallIcon(R.drawable.notification_done)
                .setContentTitle(notificationTitle)
                .setProgress(100, progress, false)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setStyle(style)
                .build();

        return new ForegroundInfo(Integer.parseInt(caseDataSet._id), notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    /**
     * Uploads each photo file, logs the attempts, asks the server to verify the set, then deletes
     * accepted photos locally. Each exit broadcasts a final action, UPLOAD_SUCCESS_ACTION or
     * UPLOAD_ERROR_ACTION, that syncWork later reads.
     */
    private void uploadPhotos(CaseDataSet caseDataSet, CloudStorageInterface cloudStorageInterface) {
        List<PhotoDataSet> photosSuccessfullyUploaded = new ArrayList<>();
        List<PhotoDataSet> photosTriedToUpload = new ArrayList<>();
        // Starts as the number of photo rows and is decremented for each missing file. It ends as
        // the count of files that existed and is later compared against the number of uploads.
        int photosCount = caseDataSet.photos.size();
        String notificationTitle = getApplicationContext().getResources().getString(R.string.upload_status) + " " + 0 + "%";
        // Never changed in this method. It is passed as the flag on 300 reports for photos the
        // server did not list as failed.
        Boolean uploadingLogged = false;


        setForegroundAsync(createForegroundInfo(caseDataSet, "", notificationTitle, 0));

        syncStatusData.message = getApplicationContext().getResources().getString(R.string.upload_status) + " " + 0 + "%";
        sendLocalBroadcast(UPLOADING_ACTION, syncStatusData);

        // Integer division over the full list, computed before missing files are subtracted. For
        // example, 3 photos give 33 per step, so the last photo shows 99%. With 150 photos the
        // step is 0.
        int progressUnit = 100 / photosCount;

        for (int i = 0; i < caseDataSet.photos.size(); i++) {
            PhotoDataSet photoDataSet = caseDataSet.photos.get(i);

            LocalFile localFile = new LocalFile(new ContextImp(getApplicationContext()), photoDataSet.format, photoDataSet.uuid);
            File file = localFile.getUuidFile();

            // A missing file gets no upload attempt and no report.
            if (!file.exists()) {
                photosCount--;
                continue;
            }

            // Only undated JPEG photos are stamped, and the stamped image replaces the file on
            // disk before upload.
            if (photoDataSet.isDated.equals("0") && photoDataSet.format == CameraFormat.JPEG_PHOTO.id) {
                BitmapFactory.Options options = new BitmapFactory.Options();

                // A mutable bitmap is required for drawTextOnBitmap to draw on it through a
                // Canvas.
                options.inMutable = true;

                FileOutputStream out = null;

                try {

                    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);

                    String locationString = LocationLab.getInstance(getApplicationContext()).locationToString();
                    drawTextOnBitmap(bitmap, photoDataSet.formatDate, caseDataSet.licensePlate, locationString);

                    // A file that does not decode is left as it is and uploaded unstamped.
                    if (bitmap != null) {
                        // Opened on the same path, so the original file is overwritten by the
                        // recompressed stamped image.
                        out = new FileOutputStream(file.getPath());

                        // The quality comes from the "photo_compression" string preference,
                        // default "75", and is parsed as an int from 0 to 100.
                        String preferenceCompression = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("photo_compression", "75");
                        int quality = Integer.parseInt(preferenceCompression);

                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                        // Called only after the stamped image has been written.
                        dbHelper.updateDatePut(photoDataSet.localCaseId, photoDataSet.beforeAfter, photoDataSet.photoId);
                    }

                } catch (FileNotFoundException e) {
                    Log.e(TAG, "photo.getPath", e);
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // caseNumber, beforeAfter and photoId must be numeric strings, because Long.valueOf
            // and Integer.valueOf throw otherwise.
            String key = CloudPath.build(Long.valueOf(caseDataSet.caseNumber), Integer.valueOf(caseDataSet.beforeAfter), Integer.valueOf(photoDataSet.photoId), photoDataSet.format);

            // Checked before each photo. A photo without a network counts as tried, not uploaded.
            // The notification's progress advances, but syncStatusData.progress does not.
            if (!Utils.isNetworkAvailable(getApplicationContext())) {
                String statusMessage = "Photo " + photoDataSet.photoId + " - Fail - Network unavailable.";

                syncStatusData.status = statusStringBuilder.append(statusMessage).append("\n").toString();
                sendLocalBroadcast(UPLOADING_ACTION, syncStatusData);

                setForegroundAsync(createForegroundInfo(caseDataSet, syncStatusData.status, getApplicationContext().getResources().getString(R.string.upload_status) + " " + progressUnit * (i + 1) + "%", progressUnit * (i + 1)));

                photosTriedToUpload.add(photoDataSet);
            } else if (cloudStorageInterface.putObject(key, file) == CloudStorageInterface.STATUS_UPLOAD_SUCCESS) {
                photosSuccessfullyUploaded.add(photoDataSet);
                syncStatusData.message = getApplicationContext().getResources().getString(R.string.upload_status) + " " +
                        progressUnit * (i + 1) + "%";
                syncStatusData.progress = progressUnit * (i + 1);
                // Size in decimal megabytes, for example 2,500,000 bytes gives "2.50", printed
                // with the default locale's decimal separator.
                String statusMessage = "Photo " + photoDataSet.photoId + " - Success (" + String.format(Locale.getDefault(), "%.2f", file.length() / 1000000f) + "Mb)";

                syncStatusData.status = statusStringBuilder.append(statusMessage).append("\n").toString();
                sendLocalBroadcast(UPLOADING_ACTION, syncStatusData);

                setForegroundAsync(createForegroundInfo(caseDataSet, syncStatusData.status, syncStatusData.message, syncStatusData.progress));
            } else {
                String statusMessage = "Photo " + photoDataSet.photoId + " - Fail";

                syncStatusData.status = statusStringBuilder.append(statusMessage).append("\n").toString();
                // The storage client's exception is attached so listeners can show why the put
                // failed.
                syncStatusData.throwable = cloudStorageInterface.getException();
                sendLocalBroadcast(UPLOADING_ACTION, syncStatusData);

                setForegroundAsync(createForegroundInfo(caseDataSet, syncStatusData.status, getApplicationContext().getResources().getString(R.string.upload_status) + " " + progressUnit * (i + 1) + "%", progressUnit * (i + 1)));

                photosTriedToUpload.add(photoDataSet);
            }

            // Each photo whose file existed gets one 301 report with its file size, whether the
            // put succeeded or not.
            reports.add(new ReportDataSet("0",
                    caseDataSet.caseNumber,
                    photoDataSet.photoId,
                    photoDataSet.beforeAfter,
                    301,
                    file.length(),
                    String.valueOf(System.currentTimeMillis()),
                    null,
                    true,
                    version,
                    platform,
                    appVersion,
                    uuid));
        }

        // Sends only the 301 entries. They stay in reports afterwards, so the later logPhotos(300)
        // relies on its destination filter.
        logPhotos(301, caseDataSet.accessKey);

        // When nothing reached storage, the method reports "1-" and records the attempt without
        // calling the upload API. Unlike the later error paths, setRentStatus is not called here.
        if (photosSuccessfullyUploaded.size() == 0) {
            String notificationMessage = "1-Upload unsuccessful";
            setForegroundAsync(createForegroundInfo(caseDataSet, "", notificationMessage, 100));
            syncStatusData.message = notificationMessage;
            sendLocalBroadcast(UPLOAD_ERROR_ACTION, syncStatusData);

            reports.clear();
            updateCountAndTimestamp(caseDataSet, preferences);

            return;
        }

        String verifyingMessage = getApplicationContext().getResources().getString(R.string.upload_verifying);
        setForegroundAsync(createForegroundInfo(caseDataSet, "", verifyingMessage, 100));
        syncStatusData.message = getApplicationContext().getResources().getString(R.string.upload_verifying);
        sendLocalBroadcast(UPLOADING_ACTION, syncStatusData);

        StringBuilder photosString = new StringBuilder();
        StringBuilder formatString = new StringBuilder();

        // Keyed by photoId, so a repeated photoId keeps only its last damages. HashMap iteration
        // also means damageList does not follow photo order.
        Map<String, List> allDamages = new HashMap<>();
        // 0 when every existing photo was uploaded, 1 otherwise
        int partialUpload = photosCount == photosSuccessfullyUploaded.size() ? 0 : 1;

        // photosString and formatString are built in the same order. For example, photo ids "2"
        // and "5" give "2,5", with no trailing comma.
        for (int i = 0; i < photosSuccessfullyUploaded.size(); i++) {
            PhotoDataSet photoDataSet = photosSuccessfullyUploaded.get(i);

            photosString.append(photoDataSet.photoId);
            formatString.append(photoDataSet.format);
            allDamages.put(photoDataSet.photoId, JsonHelper.getInstance().getDamagesFromJson(photoDataSet.jsonDamages));

            if (i != photosSuccessfullyUploaded.size() - 1) {
                photosString.append(",");
                formatString.append(",");
            }
        }

        StringBuilder seeSomethingStringBuilder = new StringBuilder();
        List<String> seeSomethingPhotos = new ArrayList<>();

        for (int i = 0; i < photosSuccessfullyUploaded.size(); i++) {
            // Only photos that reached storage can be listed as seeSomething.
            if (photosSuccessfullyUploaded.get(i).seeSomething.equals("1")) {
                seeSomethingPhotos.add(photosSuccessfullyUploaded.get(i).photoId);
            }
        }

        for (int i = 0; i < seeSomethingPhotos.size(); i++) {
            seeSomethingStringBuilder.append(seeSomethingPhotos.get(i));

            if (i != seeSomethingPhotos.size() - 1) {
                seeSomethingStringBuilder.append(",");
            }
        }

        List damageList = new ArrayList<>();
        Set<String> keySet = allDamages.keySet();

        for (String s : keySet) {
            List damages = allDamages.get(s);
            if (damages != null) {
                damageList.addAll(damages);
            }
        }

        SyncBody.Upload uploadBody = new SyncBody.Upload(caseDataSet.beforeAfter, photosString.toString(), partialUpload, seeSomethingStringBuilder.toString(), formatString.toString(), damageList);

        UploadResponse uploadResponse = null;
        Response<UploadResponse> uploadResponseResponse = null;

        try {
            // A non-2xx response leaves uploadResponse null, which, like a thrown exception, leads
            // to the final else branch.
            uploadResponseResponse = syncWebApi.uploadPhotos(getDIDAccessKey(caseDataSet.accessKey), caseDataSet.caseNumber, uploadBody).execute();

            if (uploadResponseResponse.isSuccessful()) {
                uploadResponse = uploadResponseResponse.body();
            }

        } catch (Throwable e) {
            Log.e(TAG, "syncWebApi.uploadPhotos", e);
        }

        // Both must be set to verify. An exception, an HTTP error or an empty body all end in the
        // uploadCount-prefixed error.
        if (uploadResponseResponse != null && uploadResponse != null) {
            // Only msg "5" lets verification continue. Any other value ends the case with the "4-"
            // error.
            if (!uploadResponse.msg.equals("5")) {
                String notificationMessage = "4-Upload unsuccessful.";
                setForegroundAsync(createForegroundInfo(caseDataSet, "", notificationMessage, 100));
                syncStatusData.message = notificationMessage;
                sendLocalBroadcast(UPLOAD_ERROR_ACTION, syncStatusData);

                reports.clear();
                // Each error path after the upload call also sends setRentStatus before recording
                // the attempt.
                setRentStatus(caseDataSet);
                updateCountAndTimestamp(caseDataSet, preferences);

                return;
            }

            // A count mismatch means the server lists rejected photo ids in fail; those photos are
            // dropped from the uploaded list.
            if (photosSuccessfullyUploaded.size() != Integer.parseInt(uploadResponse.num)) {
                List<String> failedIds = new ArrayList<>();

                // For example, "3,7" gives ["3","7"] and "3" gives ["3"]; there is always at least
                // one entry.
                if (uploadResponse.fail.contains(",")) {
                    Collections.addAll(failedIds, uploadResponse.fail.split(","));
                } else {
                    failedIds.add(uploadResponse.fail);
                }

                List<Integer> toRemovePositions = new ArrayList<>();

                // Each uploaded photo gets exactly one 300 report. It carries the failure message
                // if its id is listed, or a plain report once the inner loop reaches the last id
                // without a match.
                for (int i = 0; i < photosSuccessfullyUploaded.size(); i++) {
                    PhotoDataSet photoDataSet = photosSuccessfullyUploaded.get(i);

                    for (int j = 0; j < failedIds.size(); j++) {
                        if (photoDataSet.photoId.equals(failedIds.get(j))) {
                            toRemovePositions.add(i);

                            reports.add(new ReportDataSet("0",
                                    caseDataSet.caseNumber,
                                    photoDataSet.photoId,
                                    photoDataSet.beforeAfter,
                                    300,
                                    null,
                                    String.valueOf(System.currentTimeMillis()),
                                    "Photos returned as failed in JSON from server upon calling uploadPhotos action",
                                    true,
                                    version,
                                    platform,
                                    appVersion,
                                    uuid));

                            break;
                        } else {
                            if (failedIds.size() - 1 == j) {
                                reports.add(new ReportDataSet("0",
                                        caseDataSet.caseNumber,
                                        photoDataSet.photoId,
                                        photoDataSet.beforeAfter,
                                        300,
                                        null,
                                        String.valueOf(System.currentTimeMillis()),
                                        null,
                                        uploadingLogged,
                                        version,
                                        platform,
                                        appVersion,
                                        uuid));
                            }
                        }
                    }
                }

                // A descending order means removing by index never shifts a target not yet
                // removed. For example, indices [0,2] are removed as 2 then 0.
                Collections.sort(toRemovePositions, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer lhs, Integer rhs) {
                        return rhs.compareTo(lhs);
                    }
                });

                for (int i = 0; i < toRemovePositions.size(); i++) {
                    // The int cast selects List.remove(int index) rather than remove(Object).
                    photosSuccessfullyUploaded.remove((int) toRemovePositions.get(i));
                }

            } else {
                // Counts match, so every uploaded photo gets a plain 300 report.
                for (int i = 0; i < photosSuccessfullyUploaded.size(); i++) {
                    PhotoDataSet photoDataSet = photosSuccessfullyUploaded.get(i);
                    reports.add(new ReportDataSet("0",
                            caseDataSet.caseNumber,
                            photoDataSet.photoId,
                            photoDataSet.beforeAfter,
                            300,
                            null,
                            String.valueOf(System.currentTimeMillis()),
                            null,
                            uploadingLogged,
                            version,
                            platform,
                            appVersion,
                            uuid));
                }
            }

            // Sends only the 300 entries added above; the earlier 301 entries are filtered out.
            logPhotos(300, caseDataSet.accessKey);

            // The server rejected every photo, so this ends with the "5-" error.
            if (photosSuccessfullyUploaded.size() == 0) {
                String notificationMessage = "5-Upload unsuccessful.";
                setForegroundAsync(createForegroundInfo(caseDataSet, "", notificationMessage, 100));
                syncStatusData.message = "5-Upload unsuccessful";
                sendLocalBroadcast(UPLOAD_ERROR_ACTION, syncStatusData);

                reports.clear();
                setRentStatus(caseDataSet);
                updateCountAndTimestamp(caseDataSet, preferences);

                return;
            }

            boolean uploadedAll;
            StringBuilder uploadedIdsBuilder = new StringBuilder();

            // Compared against photosCount, the count of files that existed, not of photo rows.
            if (photosCount == photosSuccessfullyUploaded.size()) {
                uploadedAll = true;
            } else {
                uploadedAll = false;

                for (int i = 0; i < photosSuccessfullyUploaded.size(); i++) {
                    // Uses the local row _id, not the photoId sent to the server.
                    uploadedIdsBuilder.append(photosSuccessfullyUploaded.get(i)._id);

                    if (i != photosSuccessfullyUploaded.size() - 1) {
                        uploadedIdsBuilder.append(",");
                    }
                }

            }

            // Receives either uploadedAll true with an empty id list, or false with the
            // comma-joined row ids.
            dbHelper.deleteUploadedPhotos(uploadedAll, caseDataSet._id, caseDataSet.caseNumber, caseDataSet.beforeAfter, uploadedIdsBuilder.toString());
            // The unsynced-cases list reloads on its next resume.
            UnsyncedCasesActivity.changed = true;

            // Local files of server-accepted photos are deleted in both the complete and the
            // partial case.
            for (int i = 0; i < photosSuccessfullyUploaded.size(); i++) {
                PhotoDataSet photoDataSet = photosSuccessfullyUploaded.get(i);

                LocalFile localFile = new LocalFile(new ContextImp(getApplicationContext()), photoDataSet.format, photoDataSet.uuid);
                File file = localFile.getUuidFile();

                if (file.exists()) {
                    file.delete();
                }
            }

            if (uploadedAll) {
                // When serverDeleted is "1", every remaining photo of this case side is removed
                // locally, and the run still ends as a success.
                if (uploadResponse.serverDeleted.equals("1")) {
                    String notificationMessage = getApplicationContext().getResources().getString(R.string.case_was_deleted);
                    setForegroundAsync(createForegroundInfo(caseDataSet, "", notificationMessage, 100));

                    deleteCasePhotos(caseDataSet.caseNumber, caseDataSet.beforeAfter);

                    syncStatusData.message = getApplicationContext().getResources().getString(R.string.case_was_deleted);
                    sendLocalBroadcast(UPLOAD_SUCCESS_ACTION, syncStatusData);
                } else {
                    String notificationMessage = getApplicationContext().getResources().getString(R.string.upload_successful);
                    setForegroundAsync(createForegroundInfo(caseDataSet, "", notificationMessage, 100));
                    syncStatusData.message = getApplicationContext().getResources().getString(R.string.upload_successful);
                    sendLocalBroadcast(UPLOAD_SUCCESS_ACTION, syncStatusData);
                }

                // Only the complete upload clears reports on a success path; the other exits clear
                // it themselves.
                reports.clear();
            } else {

                // Some photos are still pending, so an error is broadcast and WorkManager retries
                // the remaining photos.
                String notificationMessage = "6-Upload unsuccessful.";
                setForegroundAsync(createForegroundInfo(caseDataSet, "", notificationMessage, 100));
                syncStatusData.message = "6-Upload unsuccessful";
                sendLocalBroadcast(UPLOAD_ERROR_ACTION, syncStatusData);

                reports.clear();
                setRentStatus(caseDataSet);
                updateCountAndTimestamp(caseDataSet, preferences);
            }
        } else {
            // Prefixed with the uploadCount loaded with the case, before updateCountAndTimestamp
            // records this attempt.
            String notificationMessage = caseDataSet.uploadCount + "-Upload unsuccessful.";
            setForegroundAsync(createForegroundInfo(caseDataSet, "", notificationMessage, 100));
            syncStatusData.message = caseDataSet.uploadCount + "-Upload unsuccessful.";
            sendLocalBroadcast(UPLOAD_ERROR_ACTION, syncStatusData);

            reports.clear();
            setRentStatus(caseDataSet);
            updateCountAndTimestamp(caseDataSet, preferences);
        }
    }

    /**
     * Stamps up to three red lines into the bottom-right corner. From bottom to top they are
     * location, plate and date, and empty lines are skipped. A null bitmap, formatDate or plate is
     * tolerated, but location is read directly and must be non-null.
     */
    public void drawTextOnBitmap(Bitmap bitmap, String formatDate, String plate, String location) {
        if (bitmap == null) {
            return;
        }

        formatDate = formatDate == null ? "" : formatDate;
        plate = plate == null ? "" : plate;

        int widthPx = bitmap.getWidth();
        int heightPx = bitmap.getHeight();
        int textSizePx = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.text_on_upload_photo_size);
        int marginPx = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.text_on_upload_photo_margin);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        paint.setColor(Color.RED);
        paint.setTextSize(textSizePx);

        String comparedText;

        // The longest string is chosen by character count, and only that string is measured. All
        // lines share its left edge.
        comparedText = plate.length() > formatDate.length() ? plate : formatDate;
        comparedText = location.length() > comparedText.length() ? location : comparedText;

        float textWidth = paint.measureText(comparedText);
        float lineSpace = paint.descent() - paint.ascent();

        // For example, a width of 4000, textWidth of 600 and margin of 20 give x = 3380, so the
        // chosen line ends 20 px from the right edge.
        float x = widthPx - textWidth - marginPx;
        float y = heightPx - paint.descent() / 2 - marginPx;

        if (!location.isEmpty()) {
            canvas.drawText(location, x, y, paint);
            // Each following line moves up by half a line height plus the margin.
            y = y - lineSpace / 2 - marginPx;
        }

        if (!plate.isEmpty()) {
            canvas.drawText(plate, x, y, paint);
            y = y - lineSpace / 2 - marginPx;
        }

        if (!formatDate.isEmpty()) {
            canvas.drawText(formatDate, x, y, paint);
        }
    }

    /**
     * Called on upload failure paths. It stores the attempt time as local "yyyy-MM-dd HH:mm:ss"
     * and raises networkProblemAlert. commit writes synchronously, so the flag is stored before
     * the worker finishes.
     */
    private void updateCountAndTimestamp(CaseDataSet caseDataSet, SharedPreferences preferences) {
        dbHelper.updateUploadCount(caseDataSet._id);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String dateString = dateFormat.format(new Date());

        dbHelper.updateUploadTimestamp(caseDataSet._id, dateString);
        preferences.edit().putInt("networkProblemAlert", 1).commit();
    }

    /**
     * Sends the reports whose destination matches: 301 for the storage stage, 300 for the
     * server-verification stage. The call is made even when no report matches, and failures are
     * only logged.
     */
    private void logPhotos(int destination, String accessKey) {

        List<SyncBody.Photo> photos = new ArrayList<>(reports.size());

        for (int i = 0; i < reports.size(); i++) {
            if (reports.get(i).destination.intValue() == destination) {
                photos.add(new SyncBody.Photo(reports.get(i)));
            }
        }

        try {
            syncWebApi.trackMobileUploadActivity(getDIDAccessKey(accessKey), photos).execute();
        } catch (Throwable e) {
            Log.e(TAG, "logPhotos", e);
        }
    }

    /**
     * Sends an empty UpdateStatus body for the case; any failure is only logged.
     */
    private void setRentStatus(CaseDataSet caseDataSet) {
        try {
            syncWebApi.updateStatus(getDIDAccessKey(caseDataSet.accessKey), caseDataSet.caseNumber, new SyncBody.UpdateStatus()).execute();
        } catch (Throwable e) {
            Log.e(TAG, "setRentStatus", e);
        }
    }

    /**
     * Deletes every photo row of one case side and its files, then prunes folders left empty.
     */
    private void deleteCasePhotos(String caseNumber, String beforeAfter) {
        List<Integer> idList = Arrays.asList(dbHelper.deleteAllPhotos(caseNumber, beforeAfter));

        for (Integer i : idList) {

            // deleteAllPhotos returns only ids, so every CameraFormat's path is tried for each id.
            for (CameraFormat cameraFormat : CameraFormat.values()) {
                LocalFile localFile = new LocalFile(new ContextImp(getApplicationContext()), cameraFormat.id, null);
                File file = new File(localFile.getPath(Integer.valueOf(caseNumber), Integer.valueOf(beforeAfter), i));
                if (file.exists()) {
                    file.delete();
                }
            }
        }

        // The side folder is removed only when it holds no files.
        File folder = new File(getApplicationContext().getFilesDir(), "damageid/1.5/" + caseNumber + "/" + beforeAfter);

        if (folder.exists() && folder.listFiles().length == 0) {
            folder.delete();
        }

        if (beforeAfter.equals("0")) {
            File file = new File(getApplicationContext().getFilesDir(), "damageid/1.5/" + caseNumber);
            if (file.exists() && file.listFiles().length == 0) {
                file.delete();
            }
        } else if (beforeAfter.equals("1") && dbHelper.checkIfCaseUploaded(caseNumber, "0")) {
            File file = new File(getApplicationContext().getFilesDir(), "damageid/1.5/" + caseNumber);
            if (file.exists() && file.listFiles().length == 0) {
                file.delete();
            }
        }
    }

    /**
     * Mutates and resends the shared intent, so the extra is replaced on every call and the action
     * left behind is the latest one.
     */
    private void sendLocalBroadcast(String action, SyncStatusData syncStatusData) {
        // Upgrades a single-case success to check-for-more when the database still holds unsynced
        // cases, and attaches that list.
        if (action.equals(UPLOAD_SUCCESS_ACTION) && checkForMore) {
            syncStatusData.unsyncedCases = dbHelper.getCases(true);
            if (!syncStatusData.unsyncedCases.isEmpty()) {
                action = UPLOAD_SUCCESS_CHECK_FOR_MORE_ACTION;
            }
        }

        broadcastIntent.setAction(action);
        broadcastIntent.putExtra(SYNC_STATUS_DATA_EXTRA, syncStatusData);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Builds the authorization value, for example "abc" gives "DID abc".
     */
    private String getDIDAccessKey(String accessKey) {
        return "DID " + accessKey;
    }
}
