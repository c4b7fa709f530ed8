/*
 * Creates the S3 storage for the fixed bucket, with AWS keys read from the context's secure
 * preferences.
 */
package org.hr.verc;

public class CloudStorageFactory {
    public static CloudStorageInterface create(final ContextInterface context) {
        return new S3CloudStorageImp(Constants.bucket,
                context.getSecureStringPreference("awsAccessKeyId"),
                context.getSecureStringPreference("awsSecretAccessKey"));
    }
}
