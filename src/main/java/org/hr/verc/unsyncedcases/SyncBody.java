/*
 * Moshi request-body types for the sync web calls, grouped as nested classes inside a holder that
 * cannot be instantiated. Each public field's @Json name is its JSON key. Photo is built from one
 * ReportDataSet and splits that report's fields into four nested objects. UpdateStatus and
 * Insurance send fixed default values unless a caller overwrites their public fields.
 */
package org.hr.verc.unsyncedcases;

import com.squareup.moshi.Json;

import java.util.ArrayList;
import java.util.List;

import org.hr.model.ReportDataSet;
import org.hr.verc.rectangledemo.DamageCircle;

public class SyncBody {

    //region < Ctor >
    private SyncBody() { }
    //endregion < Ctor >

    public static class UpdateStatus {

        /**
         * Sent as 4 unless the caller assigns another value before serializing.
         */
        @Json(name = "status")
        public int status = 4;

    }

    /**
     * Body with one key, driverNameIn, set from the constructor argument.
     */
    public static class UpdateDriverStatus {

        //region < Ctor >
        @Json(name = "driverNameIn")
        public String driverNameIn;

        public UpdateDriverStatus(String driverNameIn) {
            this.driverNameIn = driverNameIn;
        }
        //endregion < Ctor >

    }

    public static class Upload {

        //region < Ctor >
        @Json(name = "ba")
        public String ba;

        @Json(name = "photos")
        public String photos;

        @Json(name = "partial")
        public int partial;

        @Json(name = "seePhotos")
        public String seePhotos;

        @Json(name = "formats")
        public String formats;

        @Json(name = "damages")
        public List<DamageCircle> damages;

        /**
         * This constructor starts damages as an empty list, so the body always carries a damages
         * array.
         */
        public Upload(String ba,
                      String photos,
                      int partial,
                      String seePhotos,
                      String formats) {
            this.ba = ba;
            this.photos = photos;
            this.partial = partial;
            this.seePhotos = seePhotos;
            this.formats = formats;
            this.damages =  new ArrayList<>();
        }

        public Upload(String ba,
                      String photos,
                      int partial,
                      String seePhotos,
                      String formats,
                      List<DamageCircle> damages) {
            this.ba = ba;
            this.photos = photos;
            this.partial = partial;
            this.seePhotos = seePhotos;
            this.formats = formats;
            // The list is stored by reference. Changes the caller makes to it before serialization
            // show up in the body.
            this.damages = damages;
        }
        //endregion < Ctor >

    }

    public static class Photo {

        //region < Ctor >
        @Json(name = "caseNumber")
        public String caseNumber;

        @Json(name = "destination")
        public int destination;

        @Json(name = "photoInfo")
        public PhotoInfo photoInfo;

        @Json(name = "uploadInfo")
        public UploadInfo uploadInfo;

        @Json(name = "crashInfo")
        public CrashInfo crashInfo;

        @Json(name = "deviceInfo")
        public DeviceInfo deviceInfo;

        /**
         * caseNumber and destination are copied directly. Each nested object reads its own fields
         * from the same report.
         */
        public Photo(ReportDataSet reportDataSet) {
            caseNumber = reportDataSet.caseNumber;
            destination = reportDataSet.destination;
            photoInfo = new PhotoInfo(reportDataSet);
            uploadInfo = new UploadInfo(reportDataSet);
            crashInfo = new CrashInfo(reportDataSet);
            deviceInfo = new DeviceInfo(reportDataSet);
        }
        //endregion < Ctor >

        public static class PhotoInfo {

            //region < Ctor >
            @Json(name = "position")
            public String position;

            @Json(name = "beforeAfter")
            public String beforeAfter;

            public PhotoInfo(ReportDataSet reportDataSet) {
                // position comes from the report's photoId.
                this.position = reportDataSet.photoId;
                this.beforeAfter = reportDataSet.beforeAfter;
            }
            //endregion < Ctor >

        }

        public static class UploadInfo {

            //region < Ctor >
            @Json(name = "size")
            public Long size;

            @Json(name = "timestamp")
            public String timestamp;

            public UploadInfo(ReportDataSet reportDataSet) {
                // size is a boxed Long, so a null size in the report stays null here.
                this.size = reportDataSet.size;
                this.timestamp = reportDataSet.timestamp;
            }
            //endregion < Ctor >

        }

        public static class CrashInfo {

            //region < Ctor >
            @Json(name = "hasCrashed")
            public boolean hasCrashed;

            @Json(name = "details")
            public String details;

            public CrashInfo(ReportDataSet reportDataSet) {
                this.hasCrashed = reportDataSet.hasCrashed;
                this.details = reportDataSet.details;
            }
            //endregion < Ctor >

        }

        public static class DeviceInfo {

            //region < Ctor >
            @Json(name = "version")
            public String version;

            @Json(name = "model")
            public String model;

            @Json(name = "platform")
            public String platform;

            @Json(name = "appVersion")
            public String appVersion;

            @Json(name = "uuid")
            public String uuid;

            public DeviceInfo(ReportDataSet reportDataSet) {
                this.version = reportDataSet.version;
                // model is taken from the report's platform field, while platform is always the
                // literal "Android".
                this.model = reportDataSet.platform;
                this.platform = "Android";
                this.appVersion = reportDataSet.appVersion;
                this.uuid = reportDataSet.uuid;
            }
            //endregion < Ctor >

        }

    }

    public static class Insurance {

        /**
         * Sent as 1 unless the caller changes it.
         */
        @Json(name = "insurance")
        public int insurance = 1;

    }

}
