/*
 * Upload contract: putObject returns a status, where 0 signals success.
 */
package org.hr.verc;

import java.io.File;

public interface CloudStorageInterface {
    public final static int STATUS_UPLOAD_SUCCESS = 0;

    public int putObject(String path, File file);

    public Throwable getException();
}
