/*
 * Stand-in for ObscuredSharedPreferences (outside code not served by any registry): written from the
 * callers, a SharedPreferences wrapper that stores every value encrypted in its delegate and reads it
 * back in clear.
 */
package org.hr.libs;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class ObscuredSharedPreferences implements SharedPreferences {
    private static final String ALGORITHM = "PBEWithMD5AndDES";
    private static final int ITERATIONS = 20;

    private final SharedPreferences delegate;
    private final SecretKey key;
    private final PBEParameterSpec params;

    public ObscuredSharedPreferences(Context context, SharedPreferences delegate) {
        this.delegate = delegate;
        // The secret belongs to this app on this device: package name plus the device's ANDROID_ID.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String secret = context.getPackageName() + (androidId == null ? "" : androidId);
        try {
            key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new PBEKeySpec(secret.toCharArray()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        params = new PBEParameterSpec(Arrays.copyOf(secret.getBytes(StandardCharsets.UTF_8), 8), ITERATIONS);
    }

    private byte[] crypt(int mode, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(mode, key, params);
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String encrypt(String value) {
        if (value == null) {
            return null;
        }
        return Base64.encodeToString(crypt(Cipher.ENCRYPT_MODE, value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    private String decrypt(String value) {
        if (value == null) {
            return null;
        }
        return new String(crypt(Cipher.DECRYPT_MODE, Base64.decode(value, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    private Set<String> convert(Set<String> values, boolean encrypt) {
        if (values == null) {
            return null;
        }
        Set<String> result = new HashSet<>();
        for (String value : values) {
            result.add(encrypt ? encrypt(value) : decrypt(value));
        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, ?> getAll() {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, ?> entry : delegate.getAll().entrySet()) {
            Object value = entry.getValue();
            result.put(entry.getKey(), value instanceof Set ? convert((Set<String>) value, false) : decrypt((String) value));
        }
        return result;
    }

    @Override
    public String getString(String key, String defValue) {
        String value = delegate.getString(key, null);
        return value == null ? defValue : decrypt(value);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) {
        Set<String> values = delegate.getStringSet(key, null);
        return values == null ? defValues : convert(values, false);
    }

    // Numbers and booleans are stored as their encrypted text.
    @Override
    public int getInt(String key, int defValue) {
        String value = getString(key, null);
        return value == null ? defValue : Integer.parseInt(value);
    }

    @Override
    public long getLong(String key, long defValue) {
        String value = getString(key, null);
        return value == null ? defValue : Long.parseLong(value);
    }

    @Override
    public float getFloat(String key, float defValue) {
        String value = getString(key, null);
        return value == null ? defValue : Float.parseFloat(value);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        String value = getString(key, null);
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    @Override
    public boolean contains(String key) {
        return delegate.contains(key);
    }

    @Override
    public Editor edit() {
        return new ObscuredEditor(delegate.edit());
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        delegate.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        delegate.unregisterOnSharedPreferenceChangeListener(listener);
    }

    private class ObscuredEditor implements Editor {
        private final Editor editor;

        ObscuredEditor(Editor editor) {
            this.editor = editor;
        }

        @Override
        public Editor putString(String key, String value) {
            editor.putString(key, encrypt(value));
            return this;
        }

        @Override
        public Editor putStringSet(String key, Set<String> values) {
            editor.putStringSet(key, convert(values, true));
            return this;
        }

        @Override
        public Editor putInt(String key, int value) {
            return putString(key, String.valueOf(value));
        }

        @Override
        public Editor putLong(String key, long value) {
            return putString(key, String.valueOf(value));
        }

        @Override
        public Editor putFloat(String key, float value) {
            return putString(key, String.valueOf(value));
        }

        @Override
        public Editor putBoolean(String key, boolean value) {
            return putString(key, String.valueOf(value));
        }

        @Override
        public Editor remove(String key) {
            editor.remove(key);
            return this;
        }

        @Override
        public Editor clear() {
            editor.clear();
            return this;
        }

        @Override
        public boolean commit() {
            return editor.commit();
        }

        @Override
        public void apply() {
            editor.apply();
        }
    }
}
