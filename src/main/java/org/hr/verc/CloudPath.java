/*
 * Joins case number, before/after flag and photo id with slashes, then adds the format's
 * extension, e.g. 42/1/7.<ext>.
 */
package org.hr.verc;

import org.hr.model.CameraFormat;

public class CloudPath {

    public static String build(long caseNumber, int beforeAfter, int photoId, int format) {
        return String.valueOf(caseNumber) + "/" + String.valueOf(beforeAfter) + "/" + String.valueOf(photoId) + "." + CameraFormat.getById(format).extension;
    }
}
