/*
 * Checks that a store file holding bytes that are not a SQLite database does not stop
 * SkyEyeDatabase: a save after opening succeeds and reads back.
 */
package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** A damaged store file is replaced by a new one. */
@RunWith(RobolectricTestRunner.class)
public class StoreRepairTest {

    @Test
    public void damagedFileIsReplaced() throws Exception {
        Host.start();
        SdkConfig.appKey = "123";
        File file = new File(Host.app.getFilesDir(), "SkyEyeHRXskyEye.db");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[4096]);
        // The second write replaces the zero-filled 4096 bytes, leaving 22 bytes of plain text
        // before getInstance first opens the file.
        Files.write(file.toPath(), "this is not a database".getBytes());

        SkyEyeDatabase store = SkyEyeDatabase.getInstance();
        store.saveEvent("dev", "after repair", null, 1000L, null);
        assertEquals("after repair", Host.events("dev").get(0).eventId);
    }
}
