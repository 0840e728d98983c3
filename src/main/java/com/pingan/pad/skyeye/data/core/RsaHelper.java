/*
 * Decrypts Base64 text with an RSA public key supplied as Base64-encoded X.509 data, using the
 * cipher transformation held in transformation. Failures are not wrapped but propagate unchecked
 * through sneakyThrow.
 */
package com.pingan.pad.skyeye.data.core;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaHelper {
    public static final String placeholderKeyA = null;
    public static final String placeholderKeyB = null;
    public static final String transformation = new String(Base64.decode("",
            Base64.NO_WRAP));

    public static PublicKey parsePublicKey(String keyStr) {
        try {
            // keyStr must be the Base64 form of an X.509 SubjectPublicKeyInfo encoding, and a null
            // keyStr throws before any decoding.
            byte[] keyBytes = Base64.decode(keyStr.getBytes("UTF-8"), Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            return keyFactory.generatePublic(keySpec);
        } catch (Throwable localThrowable) {
            // sneakyThrow never returns, and the throw form only satisfies the compiler, so
            // checked exceptions leave this method unwrapped.
            throw sneakyThrow(localThrowable);
        }
    }

    public static String decryptString(String data, String key) throws UnsupportedEncodingException {
            // Both conversions use UTF-8: the input is read as Base64 characters and the output as
            // decrypted text.
            byte[] bytes = decryptBytes(data.getBytes("UTF-8"), key);
            return new String(bytes, "UTF-8");
    }

    public static byte[] decryptBytes(byte[] data, String key) {
        try {
            PublicKey publicKey = parsePublicKey(key);
            Cipher cipher = Cipher.getInstance(transformation);
            // Decrypting with a public key recovers data that was produced with the matching
            // private key.
            cipher.init(Cipher.DECRYPT_MODE, publicKey);

            // data is Base64 text that is decoded before the cipher runs.
            return cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
        } catch(Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows the throwable unchanged, without wrapping checked exceptions
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
