/*
 * Plain record of one report entry: case and photo identifiers, a before/after marker,
 * destination, size, timestamp, details, a crash flag and device data (OS version, platform, app
 * version, uuid). The constructor takes every field in declaration order and assigns it directly,
 * and all fields are public and boxed, so any of them may be null.
 */
package org.hr.model;

public class ReportDataSet {

    public String _id;
    public String caseNumber;
    public String photoId;
    public String beforeAfter;
    public Integer destination;
    public Long size;
    public String timestamp;
    public String details;
    public Boolean hasCrashed;
    public String version;
    public String platform;
    public String appVersion;
    public String uuid;

    public ReportDataSet(String id, String caseNumber, String photoId, String beforeAfter,
                         Integer destination, Long size, String timestamp, String details,
                         Boolean hasCrashed, String version, String platform, String appVersion,
                         String uuid) {
        _id = id;
        this.caseNumber = caseNumber;
        this.photoId = photoId;
        this.beforeAfter = beforeAfter;
        this.destination = destination;
        this.size = size;
        this.timestamp = timestamp;
        this.details = details;
        this.hasCrashed = hasCrashed;
        this.version = version;
        this.platform = platform;
        this.appVersion = appVersion;
        this.uuid = uuid;
    }
}
