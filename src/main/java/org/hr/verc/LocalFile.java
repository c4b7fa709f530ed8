/*
 * Names and locates media files stored under the fixed damageid/1.5 folder beneath the context's
 * base path. Each instance holds a UUID, either random or supplied, and a CameraFormat id; the
 * file name is the UUID plus that format's extension, optionally prefixed for temporary files.
 * Both constructors create the folder first, so later path calls can assume it exists.
 */
package org.hr.verc;

import java.io.File;
import java.util.UUID;

import org.hr.model.CameraFormat;

public class LocalFile {
    private ContextInterface context;
    private int format;
    private boolean temporary;
    public String uuid;

    public LocalFile(ContextInterface context, int format) {
        this.context = context;
        this.initializeFolder();
        this.format = format;
        uuid = UUID.randomUUID().toString(); // example: 07fd866a-2ac9-4765-9c07-30ad075fb0f4
        temporary = false;
    }

    public LocalFile(ContextInterface context, int format, String externalUuid) {
        this.context = context;
        this.initializeFolder();
        this.format = format;
        uuid = externalUuid;

        // A null external UUID falls back to a fresh random one, so uuid is never null after
        // construction.
        if (uuid == null)
            uuid = UUID.randomUUID().toString(); // example: 07fd866a-2ac9-4765-9c07-30ad075fb0f4

        temporary = false;
    }

    private void initializeFolder() {
        File uuidPath = new File(context.getBasePath() + "/damageid/1.5/");
        if (!uuidPath.exists())
            uuidPath.mkdirs();
    }

    // Note that default parameters don't work in Java
    public String getPath(int jobId, int assetId, int photoId) {
        // The result is the base path, the folder, and getTrailingPath's name, e.g. base +
        // "/damageid/1.5/" + uuid + "." + extension.
        return
            context.getBasePath() +
            "/damageid/1.5/" +
            getTrailingPath(photoId);
    }

    public String getTrailingPath(int photoId) {
        String theBaseFileName = uuid;
        // When temporary is set, the name becomes "temp-" + uuid + "." + extension.
        if (this.temporary)
            theBaseFileName = "temp-" + uuid;
        return theBaseFileName + "." + CameraFormat.getById(format).extension;
    }

    public File getUuidFile() {
        File uuidPath = new File(context.getBasePath() + "/damageid/1.5/");
        return new File(uuidPath, uuid + "." + CameraFormat.getById(format).extension);
    }
}
