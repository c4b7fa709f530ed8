package org.hr.verc;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.hr.damageid.R;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.hr.model.PhotoDataSet;
import org.hr.verc.pictureset.PictureSet;
import org.hr.verc.rectangledemo.DamageCircle;
import org.hr.verc.rectangledemo.DamageTypes;
import org.hr.verc.rectangledemo.RectangleManager;
import org.hr.verc.rectangledemo.RectangleZoomableImageView;
import org.hr.verc.rectangledemo.existingdamage.ExistingDamage;
import org.hr.verc.template.Template;
import org.hr.verc.template.TemplatePosition;
import org.hr.webapi.WebApiManager;

/**
 * Review of the photo of "currentPhotoId" with its damage circles: add (button or double tap),
 * change the type (double tap on a label), move and resize (handles), delete, retake, done.
 * Circles are kept in the photo row as the JSON RectangleManager builds for the damage API.
 */
public class PictureReview extends AppCompatActivity {

    private RectangleZoomableImageView imageView;
    private RectangleManager rectangleManager;
    private Map<Integer, String> damageTypes;
    private PhotoDataSet photo;
    private int carId;
    private String beforeAfter;
    private int photoId;
    private int templateId;
    private TemplatePosition position;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_review);

        SharedPreferences preferences = getSharedPreferences("myPref", MODE_PRIVATE);
        carId = Integer.parseInt(preferences.getString("carId", "0"));
        beforeAfter = preferences.getString("beforeAfter", "0");
        photoId = Integer.parseInt(preferences.getString("currentPhotoId", "-1"));
        Template template = RepositoryLab.get(this).getTemplateRepository().getTemplate();
        templateId = template.id;
        position = template.positions.get(photoId);

        photo = EntriesDBAdapter.getInstance().getPhotoWithoutCase(carId, Integer.parseInt(beforeAfter), photoId, templateId);

        // Circles still held for this photo are reused; otherwise the stored JSON is read. Both
        // are then brought to the screen form.
        damageTypes = DamageTypes.get(this);
        rectangleManager = RectangleManager.getInstance();
        rectangleManager.init(photoId, photo.jsonDamages, damageTypes);
        rectangleManager.setupCirclesForLocal();

        imageView = findViewById(R.id.review_image);
        // A retaken photo keeps its file name, so a cached image of it would be stale.
        Uri uri = Uri.fromFile(new LocalFile(new ContextImp(this), photo.format, photo.uuid).getUuidFile());
        Fresco.getImagePipeline().evictFromCache(uri);
        imageView.setController(Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setOldController(imageView.getController())
                .build());
        imageView.setMask(position);
        imageView.setExistingDamages(getExistingDamages(preferences.getString("jsonExistingDamages", "[]")));
        imageView.showExistingDamages(true);
        imageView.setListener(new RectangleZoomableImageView.Listener() {
            @Override
            public void onDoubleTapShowDialog(float x, float y) {
                chooseDamageType(x, y, null);
            }

            @Override
            public void onDamageLabelClick(DamageCircle circle) {
                chooseDamageType(0f, 0f, circle);
            }

            @Override
            public void onCircleEditingFinished() {
                saveDamages();
            }
        });

        findViewById(R.id.review_add).setOnClickListener(v -> chooseDamageType(0f, 0f, null));
        findViewById(R.id.review_delete).setOnClickListener(v -> {
            if (rectangleManager.isInEditMode()) {
                imageView.deleteCircle();
            } else {
                Toast.makeText(this, R.string.review_select_damage, Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.review_retake).setOnClickListener(v -> retake());
        findViewById(R.id.review_done).setOnClickListener(v -> done());
    }

    /**
     * Circles not yet saved stay in RectangleManager when the screen is recreated; giving them
     * their API form here lets setupCirclesForLocal in onCreate convert them back unchanged.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        rectangleManager.setupCirclesForDamageApi();
    }

    /**
     * PictureSet finished itself before opening this screen; going back keeps the circles and
     * returns to it, like Done.
     */
    @Override
    public void onBackPressed() {
        done();
    }

    /**
     * Damage still present (not fixed) on this position from earlier cases.
     */
    private List<ExistingDamage> getExistingDamages(String json) {
        JsonAdapter<List<ExistingDamage>> adapter = WebApiManager.getInstance().getMoshi()
                .adapter(Types.newParameterizedType(List.class, ExistingDamage.class));
        List<ExistingDamage> damages = new ArrayList<>();
        try {
            for (ExistingDamage damage : adapter.fromJson(json)) {
                if (damage.position == photoId && damage.fixed == 0) {
                    damages.add(damage);
                }
            }
        } catch (IOException e) {
            Log.e("PictureReview", "getExistingDamages", e);
        }
        return damages;
    }

    /**
     * With a circle, its type is changed; otherwise a new circle of the chosen type is added at
     * (x, y), or in the middle of the view for (0, 0).
     */
    private void chooseDamageType(final float x, final float y, final DamageCircle circle) {
        final Map<Integer, String> types = new TreeMap<>(damageTypes);
        final Integer[] ids = types.keySet().toArray(new Integer[0]);
        final String[] labels = types.values().toArray(new String[0]);

        new AlertDialog.Builder(this)
                .setTitle(R.string.review_damage_type)
                .setItems(labels, (dialog, which) -> {
                    DamageCircle target = circle != null ? circle : imageView.getDefaultCircle(x, y);
                    target.typeId = ids[which];
                    target.type = labels[which];
                    rectangleManager.updateCircle(target);
                    rectangleManager.exitEditModeForOtherCircles(target);
                    imageView.invalidate();
                })
                .show();
    }

    private void saveDamages() {
        rectangleManager.setupCirclesForDamageApi();
        EntriesDBAdapter.getInstance().insertPhotoRow(carId, beforeAfter, String.valueOf(photoId), photo.formatDate,
                !rectangleManager.getCircles().isEmpty(), photo.format, photo.uuid,
                rectangleManager.getJsonCircles(), templateId);
    }

    private void retake() {
        EntriesDBAdapter.getInstance().clearDamagesForPhotoAfterRetake(photo.uuid);
        rectangleManager.clearDamagesForPhotoAfterRetake(photoId);
        ECamera.start(this, photoId, position != null ? position.label : null);
        finish();
    }

    private void done() {
        saveDamages();
        startActivity(new Intent(this, PictureSet.class));
        finish();
    }
}
