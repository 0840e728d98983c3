/*
 * Checks that a backlog larger than one upload batch reaches the collector in full. The test
 * stores thirty events of about 12 000 characters each, triggers a single upload round, and then
 * waits for three things: the collector has every event, local storage is empty, and more than one
 * batch was used. It also checks that the last event arrives without being cut short.
 */
package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import collector.CollectorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** More rows than one batch holds go in several rounds, one right after the other. */
@RunWith(RobolectricTestRunner.class)
public class PartialBatchTest {

    @Test
    public void partialBatchStartsTheNextRoundAtOnce() throws Exception {
        CollectorServer collector = Host.startCollector();
        ActivityTracker tracker = Host.startSdk();
        // The last reply time is set to now before any event is tracked.
        PrefStore.setLastReplyTime(System.currentTimeMillis());
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("blob", new String(new char[12000]).replace('\0', 'z'));
        // Thirty blobs of 12 000 characters each come to about 360 000 characters, more than one
        // batch takes, so the upload has to run again.
        for (int i = 0; i < 30; i++) {
            tracker.trackEventWithLabel(Host.app, "bulk" + i, null, params);
        }
        Host.await("all stored", () -> Host.events().size() == 30);
        // Only one round is requested here. Any round after it must be started by the submitter
        // itself.
        DataSubmitter.getInstance().scheduleNext(true);
        Host.await("all received", () -> Host.received(collector, "events").size() == 30);
        Host.await("all deleted", () -> Host.events().isEmpty());
        assertTrue(collector.batches.size() >= 2);
        // The last event's blob arrives at its full 12 000 characters.
        assertEquals(12000, ((String) ((Map<?, ?>) Host.receivedEvent(collector, "bulk29").get("params")).get("blob")).length());
        collector.close();
    }
}
