package org.hr.verc;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.hr.model.Case;
import org.hr.model.SideBySideModel;
import org.hr.model.SyncPhoto;

/**
 * Pairs the earlier photos of the current case (myPref "photos", the SyncPhoto array stored by
 * Maine and OldCasesActivity) into one before/after model per photo position.
 */
public class SideBySideManager {
    private final ContextInterface context;

    public SideBySideManager(ContextInterface context) {
        this.context = context;
    }

    /**
     * Models in ascending position order.
     *
     * @param onlyWithAfterPhoto true keeps only positions that also have an after (return) photo;
     *                           false, as PictureFlipper asks for a case whose car has not come
     *                           back yet, keeps every position that has any photo.
     */
    public List<SideBySideModel> getSideBySideModels(boolean onlyWithAfterPhoto) {
        List<SyncPhoto> photos = Case.getPhotosFromJson(context.getStringPreference("photos"));

        TreeMap<Integer, SideBySideModel> modelsByPosition = new TreeMap<>();
        for (SyncPhoto photo : photos) {
            SideBySideModel model = modelsByPosition.get(photo.position);
            if (model == null) {
                model = new SideBySideModel();
                modelsByPosition.put(photo.position, model);
            }

            if (photo.before) {
                model.beforeImage = photo.link;
                model.beforeDamage = photo.damage;
            } else {
                model.afterImage = photo.link;
                model.afterDamage = photo.damage;
            }
        }

        List<SideBySideModel> models = new ArrayList<>(modelsByPosition.size());
        for (SideBySideModel model : modelsByPosition.values()) {
            if (!onlyWithAfterPhoto || model.afterImage != null) {
                models.add(model);
            }
        }
        return models;
    }
}
