/*
 * Stand-in for PKCS5EncryptImp (outside code not served by any registry): written from the callers,
 * decrypts Base64 text that was encrypted with password-based PKCS#5 encryption (PBEWithMD5AndDES,
 * the key as password, Constants.website8bytesalt as salt, 20 iterations).
 */
package org.hr.libs;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.hr.verc.Constants;

public class PKCS5EncryptImp {
    private static final String ALGORITHM = "PBEWithMD5AndDES";
    private static final int ITERATIONS = 20;

    private final byte[] key;

    public PKCS5EncryptImp(byte[] key) {
        this.key = key;
    }

    /**
     * Throws only unchecked exceptions: a bad key or cipher text ends in an IllegalStateException,
     * bad Base64 in an IllegalArgumentException.
     */
    public String decrypt(String base64CipherText) {
        try {
            char[] password = new String(key, StandardCharsets.UTF_8).toCharArray();
            SecretKey secretKey = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new PBEKeySpec(password));
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, secretKey,
                    new PBEParameterSpec(Constants.website8bytesalt.getBytes(StandardCharsets.UTF_8), ITERATIONS));
            byte[] plain = cipher.doFinal(Base64.decode(base64CipherText, Base64.DEFAULT));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
