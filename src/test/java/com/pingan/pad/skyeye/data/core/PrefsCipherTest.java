/*
 * Checks StringCipher and SharedPrefsHelper. Text must come back from the cipher unchanged, and
 * the same input must always give the same output. Preferences written through the helper must
 * read back as given while being stored in cipher form. The test also covers the defaults returned
 * for a missing key or an empty key, the lookup that falls back to a key stored in plain form, and
 * the encoded-string pair that keeps its values in the preferences file named "".
 */
package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** StringCipher and SharedPrefsHelper: values kept in StringCipher form come back as given. */
@RunWith(RobolectricTestRunner.class)
public class PrefsCipherTest {

    @Test
    public void cipherRoundTripsAndPassesEmptyValues() {
        // The inputs include spaces, digits and non-ASCII characters, so more than plain ASCII is
        // covered.
        for (String text : new String[]{"a", "device-id 12345", "中文 ✓"}) {
            assertEquals(text, StringCipher.decrypt(StringCipher.encrypt(text)));
        }
        assertNull(StringCipher.encrypt(null));
        assertEquals("", StringCipher.decrypt(""));
        // Encryption gives the same output for the same input. Cipher-form keys and values depend
        // on this, since they are compared as stored.
        assertEquals(StringCipher.encrypt("same"), StringCipher.encrypt("same"));
    }

    @Test
    public void preferencesRoundTripInCipherForm() {
        Application app = Host.start();
        SharedPrefsHelper.saveInt(app, "p", "count", 42);
        SharedPrefsHelper.saveLong(app, "p", "time", 1L << 40);
        SharedPrefsHelper.saveString(app, "p", "name", "value");
        assertEquals(42, SharedPrefsHelper.getInt(app, "p", "count", 0));
        assertEquals(1L << 40, SharedPrefsHelper.getLong(app, "p", "time", 0L));
        assertEquals("value", SharedPrefsHelper.getString(app, "p", "name", null));
        SharedPreferences raw = app.getSharedPreferences("p", Context.MODE_PRIVATE);
        // The raw preference holds the cipher text of "value", not the plain text.
        assertEquals(StringCipher.encrypt("value"), raw.getString("name", null));
        // An empty key returns the default, here 7.
        assertEquals(7, SharedPrefsHelper.getInt(app, "p", "", 7));
        assertEquals("fallback", SharedPrefsHelper.getString(app, "p", "missing", "fallback"));

        // A value kept under the plain form of an encoded key is still found.
        raw.edit().putString("plainKey", "old").commit();
        // The raw value "old" is returned as it was stored, even though the lookup was given the
        // encrypted key.
        assertEquals("old", SharedPrefsHelper.getString(app, "p", StringCipher.encrypt("plainKey"), null));

        SharedPrefsHelper.saveEncodedString(app, "host", "10.0.0.1");
        assertEquals("10.0.0.1", SharedPrefsHelper.getEncodedString(app, "host", null));
        // saveEncodedString writes to the preferences file named "", with both key and value in
        // cipher form.
        assertEquals(StringCipher.encrypt("10.0.0.1"),
                app.getSharedPreferences("", Context.MODE_PRIVATE).getString(StringCipher.encrypt("host"), null));
    }
}
