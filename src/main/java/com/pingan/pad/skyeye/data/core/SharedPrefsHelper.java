/*
 * Stores settings in private SharedPreferences, with each value passed through
 * StringCipher.encrypt and kept as a string, and reads them back by decrypting. Numbers are saved
 * as decimal text, so getInt and getLong parse the decrypted text. When no string sits under the
 * key, getInt, getLong and readValue fall back to the key decrypted by StringCipher, where the
 * numeric readers look for typed int or long entries. The encoded-string pair also encrypts the
 * key and uses a fixed preferences file. Failures are logged via SkyLog and give the default value
 * or do nothing.
 */
package com.pingan.pad.skyeye.data.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPrefsHelper {
    public static void saveInt(Context context, String prefix, String key, int value) {
        if (context == null) {
            return;
        }

        try {
            SharedPreferences.Editor edit = context.getSharedPreferences(prefix,
                    Context.MODE_PRIVATE).edit();
            // value + "" turns the number into decimal text, so 42 becomes "42" and is encrypted
            // like any string, which lets getInt parse it back.
            putValue(edit, key, value + "");
            // apply() updates the in-memory copy at once and writes to disk in the background
            // without reporting write failures.
            edit.apply();
        } catch (Throwable t) {
            SkyLog.logError(t);
        }
    }

    public static void saveLong(Context context, String prefix, String key, long value) {
        if (context == null) {
            return;
        }

        try {
            SharedPreferences.Editor edit = context.getSharedPreferences(prefix,
                    Context.MODE_PRIVATE).edit();
            putValue(edit, key, value + "");
            edit.apply();
        } catch (Throwable t) {
            SkyLog.logError(t);
        }
    }

    public static void saveString(Context context, String prefix, String key, String value) {
        if (context == null) {
            return;
        }

        try {
            SharedPreferences.Editor edit = context.getSharedPreferences(prefix,
                    Context.MODE_PRIVATE).edit();
            putValue(edit, key, value);
            edit.apply();
        } catch (Throwable t) {
            SkyLog.logError(t);
        }
    }

    public static int getInt(Context context, String prefix, String key, int defaultValue) {
        // Only getInt rejects an empty key up front, while the other getters pass it on to the
        // lookup.
        if (context == null || StringUtils.isEmpty(key)) {
            return defaultValue;
        }

        try {
            int v = defaultValue;
            SharedPreferences preferences = context.getSharedPreferences(prefix,
                    Context.MODE_PRIVATE);
            // If key holds a non-string entry, getString throws and the catch returns
            // defaultValue.
            String value = preferences.getString(key, null);
            if (value != null) {
                value = StringCipher.decrypt(value);
                if (!StringUtils.isEmpty(value)) {
                    // An entry that decrypts to empty keeps defaultValue, and text that is not a
                    // valid int throws NumberFormatException, which the catch also turns into
                    // defaultValue.
                    v = Integer.parseInt(value);
                }
            } else {
                // With no string entry present, the key is decrypted and an int stored under that
                // plain name is read instead.
                key = StringCipher.decrypt(key);
                value = key;
                v = preferences.getInt(value, defaultValue);
                if (v == defaultValue) {
                    v = preferences.getInt(value + "", defaultValue);
                }
                if (v == defaultValue) {
                    v = preferences.getInt(value + "", defaultValue);
                }
            }
            return v;
        } catch (Throwable t) {
            SkyLog.logError(t);
        }
        return defaultValue;
    }

    public static long getLong(Context context, String prefix, String key, long defaultValue) {
        if (context == null) {
            return defaultValue;
        }

        try {
            long v = defaultValue;
            SharedPreferences preferences = context.getSharedPreferences(prefix,
                    Context.MODE_PRIVATE);
            String value = preferences.getString(key, null);
            if (value != null) {
                value = StringCipher.decrypt(value);
                if (!StringUtils.isEmpty(value)) {
                    // A decrypted "90" gives 90L, while malformed text falls through to the catch
                    // and defaultValue.
                    v = Long.parseLong(value);
                }
            } else {
                // Uses the same fallback as getInt, but reads a typed long under the decrypted
                // key.
                key = StringCipher.decrypt(key);
                value = key;
                v = preferences.getLong(value, defaultValue);
                if (v == defaultValue) {
                    v = preferences.getLong(value + "", defaultValue);
                }
                if (v == defaultValue) {
                    v = preferences.getLong(value + "", defaultValue);
                }
            }
            return v;
        } catch (Throwable t) {
            SkyLog.logError(t);
        }
        return defaultValue;
    }

    public static String getString(Context context, String prefix, String key, String defaultValue) {
        if (context == null) {
            return defaultValue;
        }

        try {
            SharedPreferences preferences = context.getSharedPreferences(prefix,
                    Context.MODE_PRIVATE);
            // readValue tries the encrypted entry first and then the fallback under the decrypted
            // key.
            String value = readValue(preferences, key);
            // An empty or missing result both give defaultValue, so a stored empty string cannot
            // be told apart from an absent one.
            if (!StringUtils.isEmpty(value)) {
                return value;
            }
        } catch (Throwable t) {
            SkyLog.logError(t);
        }
        return defaultValue;
    }

    public static String getDefaultString(Context context, String key, String defaultValue) {
        if (context == null) {
            return defaultValue;
        }

        try {
            // Reads the app's default preferences file directly, without decryption, unlike the
            // other getters.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            return preferences.getString(key, defaultValue);
        } catch (Throwable t) {
            SkyLog.logError(t);
        }
        return defaultValue;
    }

    public static String getEncodedString(Context context, String key, String defaultValue) {
        if (context == null) {
            return defaultValue;
        }

        try {
            // Uses a fixed preferences file, separate from the prefix-named ones, and looks up the
            // encrypted form of key.
            SharedPreferences preferences = context.getSharedPreferences("", Context.MODE_PRIVATE);
            String value = readValue(preferences, StringCipher.encrypt(key));
            if (!StringUtils.isEmpty(value)) {
                return value;
            }
        } catch (Throwable t) {
            SkyLog.logError(t);
        }
        return defaultValue;
    }

    public static void saveEncodedString(Context context, String key, String value) {
        if (context == null) {
            return;
        }

        try {
            SharedPreferences.Editor edit = context.getSharedPreferences("",
                    Context.MODE_PRIVATE).edit();
            // The key is encrypted as well as the value, so getEncodedString must encrypt its key
            // the same way to find the entry.
            putValue(edit, StringCipher.encrypt(key), value);
            edit.apply();
        } catch (Throwable t) {
            SkyLog.logError(t);
        }
    }

    private static void putValue(SharedPreferences.Editor edit, String key, String value) {
        // A null key is skipped, but a null value is still passed to StringCipher.encrypt.
        if (edit == null || key == null) {
            return;
        }
        try {
            String encryptedValue = StringCipher.encrypt(value);
            // A null encrypted value removes the key, because SharedPreferences treats a null
            // putString as removal.
            edit.putString(key, encryptedValue);
            if (encryptedValue == null) {
                // also clear the entries stored under the decrypted key
                key = StringCipher.decrypt(key);
                edit.putString(key, null);
                edit.putString("" + key, null);
            }
        } catch (Throwable th) {
            SkyLog.logError(th);
        }
    }

    /**
     * Returns the decrypted value or a raw fallback string, or null when nothing is found or an
     * error occurs.
     */
    private static String readValue(SharedPreferences preferences, String key) {
        if (preferences == null || key == null) {
            return null;
        }
        try {
            String value = preferences.getString(key, null);
            if (value != null) {
                return StringCipher.decrypt(value);
            }
            // fall back to the value stored under the decrypted key
            key = StringCipher.decrypt(key);
            // Fallback entries under the decrypted key are returned as stored, without decryption.
            value = preferences.getString(key, null);
            if (value == null) {
                value = preferences.getString("" + key, null);
            }
            if (value == null) {
                value = preferences.getString("" + key, null);
            }
            return value;
        } catch (Throwable th) {
            // Errors, such as a non-string entry under the key, are logged and treated as absence.
            SkyLog.logError(th);
            return null;
        }
    }

}
