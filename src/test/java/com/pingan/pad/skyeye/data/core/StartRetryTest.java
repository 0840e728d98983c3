/*
 * Checks a start that is refused twice and then retried. The first refusal comes from a missing
 * key, and the second from a missing INTERNET permission. While refused, the SDK stays
 * uninitialized and no device id is stored. After the permissions are granted, a second init
 * starts it, and the events tracked during the refusal are stored.
 */
package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A refused start, its retry, and the calls held meanwhile. */
@RunWith(RobolectricTestRunner.class)
public class StartRetryTest {

    @Test
    public void refusedStartIsRetriedAndHeldCallsFollowInOrder() throws Exception {
        Application app = Host.start(false);
        HrxAnalytics.init(app, null, null);
        assertFalse("no key", HrxAnalytics.initialized);

        ActivityTracker tracker = ActivityTracker.getInstance();
        tracker.init(app, "abc-123", "store");
        tracker.trackEventWithLabel(app, "first", null, null);
        tracker.trackEventWithLabel(app, "second", null, null);
        Host.drain();
        assertFalse("no INTERNET permission", HrxAnalytics.initialized);
        assertNull(PrefStore.getDeviceId());

        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // The same key and channel are passed again; this call, not a timer, is what retries the
        // start.
        tracker.init(app, "abc-123", "store");
        // Waiting for "second" suffices, since the asserts below show both tracked events stored
        // in their tracking order.
        Host.await("held events", () -> Host.event("second") != null);
        assertTrue(HrxAnalytics.initialized);
        List<DataModels.EventRecord> events = Host.events();
        assertEquals("first", events.get(0).eventId);
        assertEquals("second", events.get(1).eventId);
    }
}
