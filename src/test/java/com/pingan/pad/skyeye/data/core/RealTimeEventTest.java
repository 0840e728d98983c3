/*
 * Checks the real-time event list end to end against a local collector. An ordinary event waits
 * for the next round, while tracking a listed event starts an upload at once, and any waiting
 * events go with it. Removing a name from the list must update both the in-memory set and the
 * stored JSON array.
 */
package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import collector.CollectorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** An event on the real-time list is uploaded at once; others wait for the next round. */
@RunWith(RobolectricTestRunner.class)
public class RealTimeEventTest {

    @Test
    public void realTimeEventsAreUploadedAtOnce() throws Exception {
        CollectorServer collector = Host.startCollector();
        ActivityTracker tracker = Host.startSdk();
        tracker.addRealTimeEvents(List.of("pay", "refund"));
        tracker.trackEventWithLabel(Host.app, "first", null, null);
        Host.await("first upload", () -> Host.receivedEvent(collector, "first") != null);
        // The first upload and its reply are let through so that the later checks start with
        // nothing in flight.
        Host.awaitReply(0);
        // The list is stored as a JSON array of strings, so each name appears in quotes.
        assertTrue(PrefStore.getRealTimeEvents().contains("\"pay\""));

        tracker.trackEventWithLabel(Host.app, "browse", null, null);
        Host.await("browse stored", () -> Host.event("browse") != null);
        // Three seconds pass with "browse" stored and not yet sent, which shows ordinary events
        // are held back.
        Host.pass(3000);
        assertNull(Host.receivedEvent(collector, "browse"));
        tracker.trackEventWithLabel(Host.app, "pay", null, null);
        Host.await("real-time upload", () -> Host.receivedEvent(collector, "pay") != null);
        // The upload started by "pay" also carries the "browse" event that was waiting.
        assertNotNull(Host.receivedEvent(collector, "browse"));

        tracker.removeRealTimeEvents(List.of("pay"));
        Host.await("removed", () -> !SdkConfig.realTimeEvents.contains("pay"));
        // After removal only "refund" is left in the stored array.
        assertEquals("[\"refund\"]", PrefStore.getRealTimeEvents());
        assertFalse(SdkConfig.isRealTimeEvent("pay"));
        collector.close();
    }
}
