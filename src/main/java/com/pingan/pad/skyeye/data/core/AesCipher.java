/*
 * Encrypts and decrypts strings with a block cipher whose key is the SHA-256 digest of the app key
 * from SdkConfig; the ciphertext is carried as Base64 without line wrapping. encrypt turns the
 * text into UTF-8 bytes, runs encryptBytes and Base64-encodes the result, and decrypt does the
 * same steps in reverse order. The key is derived once and kept in a static field, so every later
 * call reuses it. Both entry points catch any Throwable, log it through SkyLog and return null.
 */
package com.pingan.pad.skyeye.data.core;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {
    /**
     * The transformation name is stored Base64-encoded and decoded once when the class loads, and
     * both directions share it, so changing it makes data written earlier unreadable.
     */
    private static final String TRANSFORMATION = new String(Base64.decode("QUVTL0NCQy9QS0NTN1BhZGRpbmc=", Base64.NO_WRAP));
    /**
     * Every encryption and every decryption uses this same IV, so text written by encrypt can only
     * be read back with this exact value.
     */
    private static final byte[] IV = Base64.decode("AAAAAAAAAAAAAAAAAAAAAA==", Base64.NO_WRAP);
    private static SecretKeySpec cachedKey = null;

    /**
     * The SHA-256 digest of the UTF-8 password is 32 bytes, and those bytes are used directly as
     * the AES key.
     */
    private static SecretKeySpec deriveKey(String password) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest hash = MessageDigest.getInstance("SHA-256");
        byte[] pwdBytes = password.getBytes("UTF-8");
        hash.update(pwdBytes, 0, pwdBytes.length);
        byte[] keyBytes = hash.digest();
        final SecretKeySpec key = new SecretKeySpec(keyBytes, "AES"); //$NON-NLS-1$
        return key;
    }

    /**
     * Only the password from the first call is used; later calls return the cached key whatever
     * password they pass.
     */
    private static SecretKeySpec getKey(final String password) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        if (cachedKey == null) {
            cachedKey = deriveKey(password);
        }
        return cachedKey;
    }

    /**
     * Returns null on any failure, including a null input, because the exception from
     * input.getBytes is caught below.
     */
    public static String encrypt(String input) {
        String returnText = null;

        try {
            final byte[] output = encryptBytes(
                getKey(SdkConfig.getAppKey(SdkConfig.appContext)),
                    IV,
                    input.getBytes("UTF-8") //$NON-NLS-1$
            );
            returnText = Base64.encodeToString(output, Base64.NO_WRAP);
        }
        catch (Throwable error) {
            SkyLog.logError(error);
        }

        return returnText;
    }

    private static byte[] encryptBytes(final SecretKeySpec key, final byte[] iv, final byte[] message)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
        BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A new Cipher is created on each call, so no cipher instance is shared between calls or
        // threads.
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

        return cipher.doFinal(message);
    }

    /**
     * Input must be NO_WRAP Base64 text produced by encrypt; a wrong key or damaged data makes
     * doFinal throw, and the method then returns null.
     */
    static String decrypt(String input) {
        String returnText = null;

        try {
            SecretKeySpec key = getKey(SdkConfig.getAppKey(SdkConfig.appContext));
            byte[] text = Base64.decode(input, Base64.NO_WRAP);
            byte[] plaintext = decryptBytes(key, IV, text);
            String value = new String(plaintext, "UTF-8");
            returnText = value;
        }
        catch (Throwable error) {
            SkyLog.logError(error);
        }

        return returnText;
    }

    private static byte[] decryptBytes(final SecretKeySpec key, final byte[] iv, final byte[] message)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
        BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

        return cipher.doFinal(message);
    }
}
