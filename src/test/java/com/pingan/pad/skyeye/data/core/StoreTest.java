/*
 * Checks the on-disk form of stored data. An event row's id, label and session id are AES-encoded,
 * and the device id is kept StringCipher-encrypted in shared preferences and plain in a cookie
 * file in the OBB directory. A row whose fields do not all decode is deleted when events are next
 * loaded. The test reads the SDK's database file through a second raw connection of its own.
 */
package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** What is stored, in which form, and that a row that does not decode is dropped. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Test
    public void storedDataIsEncodedAndUndecodableRowsAreDropped() throws Exception {
        ActivityTracker tracker = Host.startSdk();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("item", "book");
        tracker.trackEventWithLabel(Host.app, "buy", "checkout", params);
        Host.await("stored", () -> Host.event("buy") != null);

        SQLiteDatabase raw = SQLiteDatabase.openDatabase(new File(Host.app.getFilesDir(), "SkyEyeHRXskyEye.db").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        try (Cursor cursor = raw.rawQuery("SELECT event_id, event_label, session_id FROM app_event", null)) {
            cursor.moveToFirst();
            // The column does not hold the plain id, and the next line shows it decodes back to
            // it.
            assertNotEquals("buy", cursor.getString(0));
            assertEquals("buy", AesCipher.decrypt(cursor.getString(0)));
            assertEquals("checkout", AesCipher.decrypt(cursor.getString(1)));
            assertEquals(PrefStore.getDeviceId(), AesCipher.decrypt(cursor.getString(2)));
        }
        String deviceId = PrefStore.getDeviceId();
        String storedId = Host.app.getSharedPreferences("SkyEyeHRXpref_longtime", Context.MODE_PRIVATE)
                .getString(StringConfig.configValueW, null);
        assertEquals(StringCipher.encrypt(deviceId), storedId);
        assertEquals(tracker.getDeviceId(Host.app),
                new String(Files.readAllBytes(new File(Host.app.getObbDir(), ".tcookieid_SkyEyeHRX").toPath())));

        // Every column but occurtime is AES-encoded; occurtime gets plain text, so this row fails
        // to decode when it is loaded.
        raw.execSQL("INSERT INTO app_event (event_id, session_id, occurtime, account_type) VALUES (?, ?, ?, ?)",
                new Object[]{AesCipher.encrypt("bad"), AesCipher.encrypt(deviceId), "not encrypted", AesCipher.encrypt("0")});
        // Loading returns only the good event, and the count below shows the bad row was removed
        // from the table, not just skipped.
        assertEquals(1, Host.events().size());
        try (Cursor cursor = raw.rawQuery("SELECT count(*) FROM app_event", null)) {
            cursor.moveToFirst();
            assertEquals(1, cursor.getInt(0));
        }
        raw.close();
    }
}
