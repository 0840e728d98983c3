/*
 * Builds a version 6 store by hand, then opens it through SkyEyeDatabase. It checks that saving
 * and loading events, activities and errors works on the upgraded file. It also checks that the
 * old event row survives and reads back with account type 0, and that the file's version ends at
 * 8. The old file is written and closed before getInstance, so the SDK meets an existing database
 * of version 6 rather than creating one.
 */
package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A version 6 store is upgraded to 8 and keeps its rows. */
@RunWith(RobolectricTestRunner.class)
public class StoreUpgradeTest {

    @Test
    public void versionSixIsUpgradedAndKeepsItsRows() throws Exception {
        Host.start();
        SdkConfig.appKey = "123";
        File file = new File(Host.app.getFilesDir(), "SkyEyeHRXskyEye.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE session (_id INTEGER PRIMARY KEY autoincrement,session_id TEXT,start_time LONG,"
                + "duration INTEGER,is_launch INTEGER,interval LONG, is_connected INTEGER)");
        old.execSQL("CREATE TABLE activity (_id INTEGER PRIMARY KEY autoincrement,name TEXT,start_time LONG,"
                + "duration INTEGER,session_id TEXT,refer TEXT,realtime LONG)");
        old.execSQL("CREATE TABLE app_event (_id INTEGER PRIMARY KEY autoincrement,event_id TEXT,event_label TEXT,"
                + "session_id TEXT,occurtime LONG,paramap BLOB)");
        old.execSQL("CREATE TABLE error_report (_id INTEGER PRIMARY KEY autoincrement,error_time LONG,message BLOB,"
                + "repeat INTERGER,shorthashcode TEXT)");
        // Values are AES-encoded, occurtime included, as the store keeps them, so this row decodes
        // on load; it has no account type value, and 0 is expected for it afterwards.
        old.execSQL("INSERT INTO app_event (event_id, event_label, session_id, occurtime) VALUES (?, ?, ?, ?)",
                new Object[]{AesCipher.encrypt("old"), AesCipher.encrypt("label"), AesCipher.encrypt("dev"), AesCipher.encrypt("1000")});
        old.setVersion(6);
        old.close();

        SkyEyeDatabase store = SkyEyeDatabase.getInstance();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("n", 1);
        // Saving to the event, activity and error tables right after the upgrade exercises each
        // upgraded table before any of them is read.
        store.saveEvent("dev", "new", null, 2000L, params);
        store.saveActivity("dev", "Home", 2000L, 3, "", 2000L, params);
        store.saveError(2000L, "a\r\nb\r\nc");
        List<DataModels.EventRecord> events = Host.events("dev");
        // The old row sorts first, ahead of the new event saved with occurtime 2000 after it.
        assertEquals("old", events.get(0).eventId);
        assertEquals(0, events.get(0).accountType);
        assertEquals("new", events.get(1).eventId);
        // Long.MAX_VALUE as the limit takes every stored activity; the one-element arrays are
        // passed because the call takes them, and their contents are not checked.
        assertEquals("Home", store.loadActivities("dev", Long.MAX_VALUE, new long[1], new boolean[1]).get(0).name);
        assertEquals(1, Host.errors().size());
        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(8, upgraded.getVersion());
        upgraded.close();
    }
}
