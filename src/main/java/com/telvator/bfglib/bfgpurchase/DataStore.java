/*
 * Base for a store's local purchase records that gives subclasses AES-GCM encryption. The 256-bit
 * key is generated on first use and kept Base64-encoded in settings. _encrypt returns the 12-byte
 * IV followed by the ciphertext and tag, and _decrypt reads that same layout back. Both turn
 * crypto failures into IllegalStateException.
 */
package com.telvator.bfglib.bfgpurchase;

import android.util.Base64;

import com.telvator.bfglib.bfgSettings;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A store's local purchase records. Sensitive values are kept encrypted (AES-GCM) with a key made
 * for this install.
 */
public abstract class DataStore {
    private static final String KEY_SETTING = "datastore_key";
    private static final int IV_LENGTH = 12;

    public abstract int entryCount();

    protected abstract void _clean();

    protected byte[] _encrypt(byte[] data) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV on every call, since GCM must not reuse an IV with the same key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(data);
            // copyOf pads with zeros to the full length, then the sealed bytes are written from
            // index 12. For example, 5 data bytes give 12 + 5 + 16 = 33 bytes.
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, result, IV_LENGTH, sealed.length);
            return result;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    protected byte[] _decrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
            // Throws if the tag does not match, for example when the data was altered or sealed
            // with another key.
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Synchronized so that two first calls cannot each generate and save a different key.
     */
    private static synchronized SecretKeySpec key() throws GeneralSecurityException {
        String stored = bfgSettings.getString(KEY_SETTING, null);
        if (stored == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            stored = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
            bfgSettings.set(KEY_SETTING, stored);
        }
        return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
    }
}
