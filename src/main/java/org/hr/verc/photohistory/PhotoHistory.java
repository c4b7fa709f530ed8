/*
 * Holds one photo record from a vehicle's history: unit, case number, before/after flag, position
 * id, damage and video flags, plate, photo reference, sequence number and its list of existing
 * damages. The fields are public and mutable.
 */
package org.hr.verc.photohistory;

import java.util.ArrayList;
import java.util.List;

import org.hr.verc.rectangledemo.existingdamage.ExistingDamage;

public class PhotoHistory {
    public String unitNumber;
    public int caseNumber;
    public boolean isBefore;
    public int photoId;
    public boolean hasDamage;
    public boolean isVideo;
    public String licensePlate;
    public String photo;
    public int sequence;
    public List<ExistingDamage> damages;

    /**
     * Defaults leave no field null: empty strings, zero numbers, an empty damage list, and
     * isBefore set to true.
     */
    public PhotoHistory() {
        unitNumber = "";
        caseNumber = 0;
        isBefore = true;
        photoId = 0;
        hasDamage = false;
        isVideo = false;
        licensePlate = "";
        photo = "";
        sequence = 0;
        damages = new ArrayList<>();
    }

    /**
     * Stores the given damages list reference as is, so it stays shared with the caller.
     */
    public PhotoHistory(String unitNumber, int caseNumber, boolean isBefore, int photoId, boolean hasDamage, boolean isVideo, String licensePlate, String photo, int sequence, List<ExistingDamage> damages) {
        this.unitNumber = unitNumber;
        this.caseNumber = caseNumber;
        this.isBefore = isBefore;
        this.photoId = photoId;
        this.hasDamage = hasDamage;
        this.isVideo = isVideo;
        this.licensePlate = licensePlate;
        this.photo = photo;
        this.sequence = sequence;
        this.damages = damages;
    }
}
