/*
 * Holds one photo-history record as Moshi decodes it from the JSON keys named in the annotations,
 * and converts such records into PhotoHistory entries. toPhotoHistories groups a list of records
 * into lists keyed by sequence. It attaches to each record the unfixed damages that match its
 * case, its before/after flag and its position.
 */
package org.hr.verc.photohistory;

import com.squareup.moshi.Json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hr.verc.rectangledemo.existingdamage.ExistingDamage;

public class PhotoHistoryModel {
    @Json(name = "id") public int id;
    @Json(name = "unit_number") public String unitNumber;
    @Json(name = "case_number") public int caseNumber;
    @Json(name = "before_after") public boolean beforeAfter;
    @Json(name = "position") public int position;
    @Json(name = "see_something") public boolean seeSomething;
    @Json(name = "missed_something") public boolean missedSomething;
    @Json(name = "format") public int format;
    @Json(name = "license_plate") public String licensePlate;
    @Json(name = "photo") public String photo;
    @Json(name = "sequence") public int sequence;

    public PhotoHistoryModel(
            int id,
            String unitNumber,
            int caseNumber,
            boolean beforeAfter,
            int position,
            boolean seeSomething,
            boolean missedSomething,
            int format,
            String licensePlate,
            String photo,
            int sequence
    ) {
        this.id = id;
        this.unitNumber = unitNumber;
        this.caseNumber = caseNumber;
        this.beforeAfter = beforeAfter;
        this.position = position;
        this.seeSomething = seeSomething;
        this.missedSomething = missedSomething;
        this.format = format;
        this.licensePlate = licensePlate;
        this.photo = photo;
        this.sequence = sequence;
    }

    public PhotoHistory toPhotoHistory(List<ExistingDamage> damages) {
        // seeSomething and missedSomething are merged into one flag, and format is reduced to
        // whether it equals 2. A null photo becomes an empty string, so later isEmpty calls on it
        // cannot fail.
        return new PhotoHistory(
                unitNumber,
                caseNumber,
                beforeAfter,
                position,
                seeSomething || missedSomething,
                format == 2,
                licensePlate,
                photo == null ? "" : photo,
                sequence,
                damages
        );
    }

    /**
     * Records with equal sequence must be adjacent, because a new group starts whenever the
     * sequence changes. A sequence that reappears later replaces its earlier group in the map. For
     * sequences 3, 3, 5 the result is {3: [first, second], 5: [third]}.
     */
    public static Map<Integer, List<PhotoHistory>>
    toPhotoHistories(List<PhotoHistoryModel> models, List<ExistingDamage> allDamages) {
        Map<Integer, List<PhotoHistory>> result = new HashMap<>();
        if (models.isEmpty()) {
            return result;
        }

        int prevSequence = models.get(0).sequence;
        int lastSequence = models.get(models.size() - 1).sequence;
        List<PhotoHistory> photoHistories = new ArrayList<>();
        for (PhotoHistoryModel model : models) {
            if (model.sequence != prevSequence) {
                result.put(prevSequence, photoHistories);
                prevSequence = model.sequence;
                photoHistories = new ArrayList<>();
            }
            // Each record scans every damage. A damage matches on case id, on before/after (before
            // equal to 1 means true), on position, and on fixed equal to 0; one damage may match
            // several records.
            List<ExistingDamage> damages = new ArrayList<>();
            for (ExistingDamage damage : allDamages) {
                if (
                        model.caseNumber == damage.caseId &&
                        model.beforeAfter == (damage.before == 1) &&
                        model.position == damage.position &&
                        damage.fixed == 0
                ) {
                    damages.add(damage);
                }
            }
            photoHistories.add(model.toPhotoHistory(damages));
        }
        // After the loop prevSequence holds the last record's sequence, so this always stores the
        // final group.
        if (prevSequence == lastSequence) {
            result.put(prevSequence, photoHistories);
        }
        return result;
    }
}
