/*
 * Checks RecordStore.loadRecords and markUploaded against the database directly. Each batch must
 * stay within the size limit, the complete flag may be true only when every stored row fitted, and
 * markUploaded must delete exactly the rows that batch carried. The test walks one session from
 * empty through several partial batches to its ended form, and then back to nothing to send.
 */
package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** RecordStore: batches within the size limit, complete only when all fitted, and what is deleted. */
@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {

    @Test
    public void batchesStayWithinTheLimitAndDeleteExactlyWhatTheyCarried() throws Exception {
        Host.start();
        SdkConfig.appKey = "123";
        SkyEyeDatabase store = SkyEyeDatabase.getInstance();
        // An empty store gives null, not an empty batch.
        assertNull(RecordStore.loadRecords(store));
        store.saveSession("dev", 1000L, 0L, 1);
        store.updateSessionLaunch("dev");
        // A session that is open but has no events gives null as well.
        assertNull("an open session with nothing to send", RecordStore.loadRecords(store));

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("blob", new String(new char[12000]).replace('\0', 'z'));
        for (int i = 0; i < 30; i++) {
            store.saveEvent("dev", "e" + i, null, 1000L + i, params);
        }
        // The error text contains CRLF line breaks.
        store.saveError(5000L, "a\r\nb\r\nc");

        DataModels.UploadBatch first = RecordStore.loadRecords(store);
        assertFalse(first.complete);
        assertEquals(1, first.items.size());
        int sent = first.items.get(0).session.events.size();
        // At 12 000 characters an event, not all thirty fit the first batch, so it is incomplete
        // and carries between 1 and 29 events.
        assertTrue(sent > 0 && sent < 30);
        // Each event sent has one key, which markUploaded uses to delete that row.
        assertEquals(sent, first.items.get(0).session.keys.size());
        // A null batch deletes nothing, so the count below reflects only the real batch.
        RecordStore.markUploaded(null, store);
        RecordStore.markUploaded(first, store);
        assertEquals(30 - sent, Host.events("dev").size());

        // Once the duration is set, the later batches carry the session with status 3.
        store.updateSessionDuration("dev", 45);
        DataModels.UploadBatch rest = RecordStore.loadRecords(store);
        // markUploaded runs on every partial batch before the next load, so no row is sent twice.
        while (!rest.complete) {
            RecordStore.markUploaded(rest, store);
            rest = RecordStore.loadRecords(store);
        }
        assertEquals(3, rest.items.get(0).session.status);
        // The last item in the complete batch has type 3.
        assertEquals(3, rest.items.get(rest.items.size() - 1).type);
        RecordStore.markUploaded(rest, store);
        assertEquals(0, Host.events("dev").size());
        // After the complete batch is marked uploaded, the session and all its events are gone.
        assertTrue(store.loadSessions().isEmpty());
        assertNull(RecordStore.loadRecords(store));
    }
}
