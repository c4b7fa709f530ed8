package org.hr.verc;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;

/**
 * Uploads to one S3 bucket with the given keys. putObject blocks, so it runs on a worker thread.
 */
class S3CloudStorageImp implements CloudStorageInterface {
    static final int STATUS_UPLOAD_FAILED = 1;

    private final String bucket;
    private final AmazonS3Client s3Client;
    private Throwable exception;

    S3CloudStorageImp(String bucket, String accessKeyId, String secretAccessKey) {
        this.bucket = bucket;
        s3Client = new AmazonS3Client(new BasicAWSCredentials(accessKeyId, secretAccessKey));
    }

    /**
     * The failure is kept for getException and the upload reported as failed.
     */
    @Override
    public int putObject(String path, File file) {
        try {
            s3Client.putObject(new PutObjectRequest(bucket, path, file));
            return STATUS_UPLOAD_SUCCESS;
        } catch (Exception e) {
            exception = e;
            return STATUS_UPLOAD_FAILED;
        }
    }

    @Override
    public Throwable getException() {
        return exception;
    }
}
