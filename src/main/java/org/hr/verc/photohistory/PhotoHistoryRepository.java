/*
 * Fetches photo-history records and damage records through WebApi with blocking Retrofit calls,
 * then combines them with PhotoHistoryModel.toPhotoHistories. The class keeps one process-wide
 * instance.
 */
package org.hr.verc.photohistory;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hr.verc.rectangledemo.existingdamage.ExistingDamage;
import org.hr.webapi.WebApi;

import retrofit2.Response;

public class PhotoHistoryRepository {
    private static PhotoHistoryRepository instance;

    private final WebApi webApi;

    /**
     * The first call's WebApi is kept; later calls return the same instance and ignore their
     * argument.
     */
    public static PhotoHistoryRepository getInstance(WebApi webApi) {
        if (instance == null) {
            instance = new PhotoHistoryRepository(webApi);
        }
        return instance;
    }

    private PhotoHistoryRepository(WebApi webApi) {
        this.webApi = webApi;
    }

    /**
     * Makes blocking network calls, so run it off the main thread. A failed request (an exception
     * or no body) returns null; an empty list returns an empty map.
     */
    public Map<Integer, List<PhotoHistory>>
    getPhotoHistories(String licensePlate, String unitNumber, int templateId) {
        Map<Integer, List<PhotoHistory>> photoHistories = new HashMap<>();

        Response<List<PhotoHistoryModel>> response = null;
        try {
            response = webApi.getPhotoHistories(licensePlate, unitNumber, templateId).execute();
        } catch (Exception e) {
            Log.e(PhotoHistoryViewModel.class.getSimpleName(), "getPhotoHistories", e);
        }

        // Retrofit's body is null for a non-success HTTP response, so such responses also return
        // null.
        if (response == null || response.body() == null) {
            return null;
        }

        List<PhotoHistoryModel> models = response.body();
        if (models.isEmpty()) {
            return photoHistories;
        }
        // Damages are requested only when there are records to attach them to.
        return PhotoHistoryModel.toPhotoHistories(models, getDamages(unitNumber, templateId));
    }

    /**
     * Never returns null. An exception, or a missing or empty body, yields a new empty list that
     * the matching loop can still iterate, so a failed damage request still returns histories,
     * just without damages.
     */
    private List<ExistingDamage>
    getDamages(String unitNumber, int templateId) {
        List<ExistingDamage> damages = new ArrayList<>();

        Response<List<ExistingDamage>> response = null;
        try {
            response = webApi.getDamages(unitNumber, templateId).execute();
        } catch (Exception e) {
            Log.e(PhotoHistoryRepository.class.getSimpleName(), "getDamages", e);
        }

        if (response == null) {
            return damages;
        }

        List<ExistingDamage> result = response.body();
        if (result == null || result.isEmpty()) {
            return damages;
        }
        return result;
    }
}
