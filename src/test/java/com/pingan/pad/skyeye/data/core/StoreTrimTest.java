/*
 * Checks that SkyEyeDatabase trims an oversize store before inserting, deleting rows from the
 * lowest _id upward.
 */
package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** A store file over its size limit loses its oldest rows before the next insert. */
@RunWith(RobolectricTestRunner.class)
public class StoreTrimTest {

    @Test
    public void oversizeFileIsTrimmedOldestFirst() throws Exception {
        Host.start();
        SdkConfig.appKey = "123";
        SkyEyeDatabase store = SkyEyeDatabase.getInstance();
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(new File(Host.app.getFilesDir(), "SkyEyeHRXskyEye.db").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        // 150 rows with 120 KiB blobs put about 18000 KiB of data in the file, enough to go over
        // the size limit.
        byte[] blob = new byte[120 * 1024];
        for (int i = 0; i < 150; i++) {
            raw.execSQL("INSERT INTO app_event (event_id, paramap) VALUES (?, ?)", new Object[]{"filler", blob});
        }
        store.saveEvent("dev", "newest", null, 1000L, null);

        // The new event became row 151; rows 1 to 100 were deleted, leaving fillers 101 to 150
        // plus it: minimum 101, count 51.
        try (Cursor cursor = raw.rawQuery("SELECT min(_id), count(*) FROM app_event", null)) {
            cursor.moveToFirst();
            assertEquals(101, cursor.getInt(0));
            assertEquals(51, cursor.getInt(1));
        }
        assertEquals("newest", Host.events("dev").get(0).eventId);
        raw.close();
    }
}
