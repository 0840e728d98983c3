/*
 * Checks how the submit interval from the collector's replies holds uploads back. A reply of 5 is
 * stored as the interval. A later event is then kept local while the config endpoint is polled and
 * answers 1. When the next poll answers 0, the held event is uploaded at that point. The test
 * reads the poll count, the stored interval and the uptime clock.
 */
package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import collector.CollectorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A server interval holds uploads back and polls the config endpoint; 0 there sends at once. */
@RunWith(RobolectricTestRunner.class)
public class ServerIntervalTest {

    @Test
    public void intervalHoldsUploadsUntilConfigAnswersZero() throws Exception {
        CollectorServer collector = Host.startCollector();
        collector.nextTime = 5;
        ActivityTracker tracker = Host.startSdk();
        tracker.trackEventWithLabel(Host.app, "first", null, null);
        Host.await("first upload", () -> Host.receivedEvent(collector, "first") != null);
        Host.awaitReply(0);
        assertEquals(5, PrefStore.getSubmitInterval());

        collector.nextTime = 1;
        tracker.trackEventWithLabel(Host.app, "held", null, null);
        // A new event under a nonzero interval leads to a config poll instead of an upload.
        Host.await("config polled", () -> collector.configPolls == 1);
        Host.pass(2000);
        assertNull(Host.receivedEvent(collector, "held"));
        // The poll's answer of 1 replaces the stored 5.
        assertEquals(1, PrefStore.getSubmitInterval());

        // The next poll, a minute on, is answered 0: the upload goes then, not five minutes on.
        collector.nextTime = 0;
        long start = android.os.SystemClock.uptimeMillis();
        Host.await("held upload", () -> Host.receivedEvent(collector, "held") != null);
        assertEquals(2, collector.configPolls);
        assertEquals(0, PrefStore.getSubmitInterval());
        // The bounds of 50 000 to 120 000 ms of uptime accept the second poll about a minute on
        // and rule out sending either at once or much later.
        long waited = android.os.SystemClock.uptimeMillis() - start;
        assertTrue("waited " + waited, waited > 50000 && waited < 120000);
        collector.close();
    }
}
