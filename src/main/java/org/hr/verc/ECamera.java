/*
 * Shows a live camera preview for the position in myPref "currentPhotoId", overlays that
 * position's mask, and on the shutter writes the JPEG bytes to a local file, records a photo row
 * and moves on to PictureReview. The camera is opened in onResume once the CAMERA permission is
 * held, and released in onPause. The SurfaceHolder callbacks track whether the preview surface
 * exists. The preview starts from openCamera when the surface is already there, and from
 * surfaceChanged when the camera opened first. The flash mode is stored by FlashModeManager and
 * applied again each time the camera opens.
 */
package org.hr.verc;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.hr.damageid.R;
import com.squareup.picasso.Picasso;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.hr.model.CameraFormat;
import org.hr.model.PhotoDataSet;
import org.hr.model.PhotoPositions;
import org.hr.verc.pictureset.PictureSet;
import org.hr.verc.rectangledemo.RectangleManager;
import org.hr.verc.template.Template;
import org.hr.verc.template.TemplatePosition;

/**
 * Camera screen for one photo position. The photo is stored under files/damageid/1.5/<uuid>.jpg
 * and recorded in the photos table, then PictureReview opens for it.
 */
public class ECamera extends AppCompatActivity implements SurfaceHolder.Callback {

    private SharedPreferences preferences;
    private SurfaceHolder surfaceHolder;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; openCamera reads it to decide whether
     * it can start the preview itself.
     */
    private boolean surfaceReady = false;
    /**
     * Null while the screen is paused; the surface callbacks check it before touching the preview.
     */
    private Camera camera;
    private CameraImp cameraImp;
    private FlashModeManager flashModeManager;
    private Button flashButton;
    private Button shutterButton;
    /**
     * Position the photo is taken for; it selects the template position, the mask and the photo
     * row.
     */
    private int photoId;
    /**
     * Current template; its positions give the title and mask, and its id is stored with the photo
     * row.
     */
    private Template template;

    /**
     * Registered while the field is initialised, because launchers must be registered before the
     * activity is started.
     */
    private final ActivityResultLauncher<String> requestCameraPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // When granted, onResume opens the camera.
                if (!isGranted) {
                    Toast.makeText(ECamera.this, R.string.camera_permission_needed, Toast.LENGTH_LONG).show();
                    finish();
                }
            });

    /**
     * takePicture is given only this JPEG callback, so the bytes passed on to savePicture are the
     * compressed picture.
     */
    private final Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            savePicture(data);
        }
    };

    /**
     * @param photoId the tile's own position; the photo is taken for myPref "currentPhotoId",
     *                which the caller has written
     */
    public static void start(Context context, int photoId, String title) {
        // Only the title is carried in the intent; onCreate reads the position from preferences.
        Intent intent = new Intent(context, ECamera.class);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecamera);

        preferences = getSharedPreferences("myPref", MODE_PRIVATE);
        ContextImp contextImp = new ContextImp(this);

        // Every starter writes the position to "currentPhotoId" first; for an "Other" tile
        // PictureSet writes the next free Other there, which may differ from the tile's own id.
        photoId = Integer.parseInt(contextImp.getStringPreference("currentPhotoId"));

        template = RepositoryLab.get(this).getTemplateRepository().getTemplate();
        // May be null when the template has no entry for photoId; then neither the label nor a
        // server mask is used.
        TemplatePosition position = template.positions.get(photoId);

        String title = getIntent().getStringExtra("title");
        // A title passed in the intent wins over the template label.
        if (title == null && position != null) {
            title = position.label;
        }
        ((TextView) findViewById(R.id.camera_title)).setText(title);

        // Legacy templates use the bundled masks (limited ones for photo version 5), the others the
        // mask the server gives for the position.
        ImageView maskView = findViewById(R.id.camera_mask);
        if (template.isLegacy) {
            PhotoPositions photoPosition = PhotoPositions.getForPhotoId(photoId);
            if (photoPosition != null) {
                // Example: if "photoVersion" holds the same text as PHOTO_VERSION_LIMITED,
                // maskLimited is used, otherwise mask; a value of 0 means there is no drawable,
                // and the overlay stays empty.
                int mask = String.valueOf(PhotoPositions.PHOTO_VERSION_LIMITED).equals(contextImp.getStringPreference("photoVersion"))
                        ? photoPosition.maskLimited : photoPosition.mask;
                if (mask != 0) {
                    maskView.setImageResource(mask);
                }
            }
        } else if (position != null && position.maskUrl != null && !position.maskUrl.isEmpty()) {
            // Picasso loads the mask asynchronously into the overlay.
            Picasso.with(this).load(position.maskUrl).into(maskView);
        }

        SurfaceView preview = findViewById(R.id.camera_preview);
        surfaceHolder = preview.getHolder();
        // Registers this activity for surfaceCreated, surfaceChanged and surfaceDestroyed.
        surfaceHolder.addCallback(this);

        flashButton = findViewById(R.id.camera_flash);
        // Cycles to the next supported mode and stores it, so openCamera restores it on the next
        // resume.
        flashButton.setOnClickListener(v -> {
            String flashMode = flashModeManager.getNextSupportedAvailFlashMode();
            flashModeManager.storeFlashMode(flashMode);
            applyFlashMode(flashMode);
        });

        shutterButton = findViewById(R.id.camera_shutter);
        shutterButton.setOnClickListener(v -> {
            // Disabled so that a second tap cannot call takePicture before the first picture
            // arrives; only a failed save enables it again, since a successful one finishes the
            // screen.
            shutterButton.setEnabled(false);
            camera.takePicture(null, null, jpegCallback);
        });

        // Only asks for the permission here; the camera itself is opened in onResume.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission.launch(Manifest.permission.CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the one after the permission dialog closes.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing on pause frees the camera for other apps; setting it to null lets the surface
        // callbacks skip it and lets onResume open a new one.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * PictureSet finished itself before opening the camera, so going back opens it again.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, PictureSet.class));
        finish();
    }

    private void openCamera() {
        try {
            // Camera.open throws a RuntimeException when the camera cannot be opened, for example
            // while another app holds it.
            camera = Camera.open();
        } catch (RuntimeException e) {
            // The failure is logged with the car id, and the screen closes.
            AppLogService.AppLogCreation("Exception while opening the camera ECamera-openCamera", Log.getStackTraceString(e), preferences.getString("carId", "0"), getApplicationContext(), null, null);
            Toast.makeText(this, R.string.camera_unavailable, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Both helpers wrap this camera instance, so they are rebuilt on each open before
        // applyFlashMode uses them.
        cameraImp = new CameraImp(camera);
        flashModeManager = new FlashModeManager(new ContextImp(this), cameraImp);
        applyFlashMode(flashModeManager.getFlashMode());
        // Both buttons stay disabled in the layout until the camera is open.
        flashButton.setEnabled(true);
        shutterButton.setEnabled(true);
        // If the surface does not exist yet, surfaceChanged starts the preview once it is created.
        if (surfaceReady) {
            startPreview();
        }
    }

    /**
     * A mode the device does not support is only shown, never set on the camera.
     */
    private void applyFlashMode(String flashMode) {
        // Checks the mode against the list of modes the device supports.
        if (Arrays.asList(cameraImp.getSupportedFlashModes()).contains(flashMode)) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(flashMode);
            camera.setParameters(parameters);
        }
        flashButton.setText(getString(R.string.camera_flash_mode, flashMode));
    }

    private void startPreview() {
        try {
            // If attaching the surface fails, the error is only logged and the preview stays off.
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e("ECamera", "startPreview", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A size or format change needs the preview stopped and restarted on the holder.
        if (camera != null) {
            camera.stopPreview();
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview stops before the surface goes away; the camera stays open until onPause.
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /**
     * A retaken photo keeps the uuid of its row (insertPhotoRow does not change it), so its file is
     * overwritten; a new photo gets a new uuid.
     */
    private void savePicture(byte[] data) {
        // Car id and before/after flag both default to "0" when they are not set.
        int carId = Integer.parseInt(preferences.getString("carId", "0"));
        String beforeAfter = preferences.getString("beforeAfter", "0");
        int templateId = template.id;

        // Looks up an existing row for this car, before/after flag, position and template to
        // decide between a retake and a new photo.
        PhotoDataSet existing = EntriesDBAdapter.getInstance().getPhotoWithoutCase(carId, Integer.parseInt(beforeAfter), photoId, templateId);
        LocalFile localFile = new LocalFile(new ContextImp(this), CameraFormat.JPEG_PHOTO.id, existing != null ? existing.uuid : null);

        // try-with-resources closes the stream on both paths; on failure the shutter is enabled
        // again so the user can retry.
        try (FileOutputStream out = new FileOutputStream(localFile.getUuidFile())) {
            out.write(data);
        } catch (IOException e) {
            AppLogService.AppLogCreation("Exception while saving the photo ECamera-savePicture", Log.getStackTraceString(e), String.valueOf(carId), getApplicationContext(), null, null);
            Toast.makeText(this, R.string.camera_save_failed, Toast.LENGTH_LONG).show();
            shutterButton.setEnabled(true);
            return;
        }

        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        // The row starts with no damage flag and an empty "[]" circle list, so a retaken photo
        // loses its earlier circles.
        EntriesDBAdapter.getInstance().insertPhotoRow(carId, beforeAfter, String.valueOf(photoId), timestamp,
                false, CameraFormat.JPEG_PHOTO.id, localFile.uuid, "[]", templateId);

        // Damage circles are converted to pixels of the original picture with this size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the image size without decoding pixels; for a 4000x3000 picture, outWidth is
        // 4000 and outHeight is 3000.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // Static fields, shared with the RectangleManager code that scales the circles.
        RectangleManager.ORIGINAL_WIDTH = options.outWidth;
        RectangleManager.ORIGINAL_HEIGHT = options.outHeight;

        // PictureReview reviews the photo of "currentPhotoId", the one just taken.
        preferences.edit()
                .putInt("original_picture_width", options.outWidth)
                .putInt("original_picture_height", options.outHeight)
                .commit();

        // PictureReview is started with "ecam" set to true, and finishing this screen takes it off
        // the back stack.
        Intent intent = new Intent(this, PictureReview.class);
        intent.putExtra("ecam", true);
        startActivity(intent);
        finish();
    }
}
