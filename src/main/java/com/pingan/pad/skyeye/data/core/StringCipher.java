/*
 * Turns strings into Base64 text and back by XOR-ing their UTF-8 bytes with a fixed key, so
 * encrypt and decrypt are exact inverses. Other classes use decrypt for stored names and keys and
 * encrypt for preference keys.
 */
package com.pingan.pad.skyeye.data.core;

import android.util.Base64;

public class StringCipher {
    private static final String secretKey = new String(Base64.decode("YTEuJzB6Rzg0BNS=", Base64.NO_WRAP));

    public StringCipher() {
    }

    /**
     * Null or empty input is returned unchanged; flag 2 is Base64.NO_WRAP, so the output has no
     * line breaks.
     */
    public static String encrypt(String input) {
        try {
            if (StringUtils.isEmpty(input)) {
                return input;
            } else {
                byte[] encryptedBytes = StringUtils.xorBytes(input.getBytes("UTF-8"), secretKey);
                return Base64.encodeToString(encryptedBytes, 2);
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Every non-empty input is logged through SkyLog.logQuiet before decoding, and malformed
     * Base64 is rethrown unchecked.
     */
    public static String decrypt(String input) {
        try {
            if (StringUtils.isEmpty(input)) {
                return input;
            } else {
                SkyLog.logQuiet(new String[]{"decrypt: " + input});
                byte[] decoded = Base64.decode(input, Base64.NO_WRAP);
                byte[] decrypted = StringUtils.xorBytes(decoded, secretKey);
                return new String(decrypted, "UTF-8");
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
