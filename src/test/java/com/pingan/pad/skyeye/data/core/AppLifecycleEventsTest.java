/*
 * Calls the lifecycle reporter directly and checks that start, end and install events are stored
 * only once auto tracking is switched on, with the start params kept.
 */
package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** App lifecycle events, only while auto tracking is on. */
@RunWith(RobolectricTestRunner.class)
public class AppLifecycleEventsTest {

    @Test
    public void lifecycleEventsAreStoredWhileAutoTrackIsOn() throws Exception {
        ActivityTracker tracker = Host.startSdk();
        HashMap<String, Object> start = new HashMap<String, Object>();
        start.put("from", "push");
        AppLifecycleReporter.reportAppStart(Host.app, start);
        Host.drain();
        // Auto tracking is still off after startSdk, and drain runs the queued work first, so the
        // start event must be absent here.
        assertNull(Host.event("$AppStart"));

        tracker.setAutoTrackEnabled(true);
        AppLifecycleReporter.reportAppStart(Host.app, start);
        AppLifecycleReporter.reportAppEnd(Host.app, new HashMap<String, Object>());
        AppLifecycleReporter.reportAppInstall(Host.app);
        // The wait is on the install event, reported last; the asserts below rely on the start and
        // end events being stored by then.
        Host.await("lifecycle events", () -> Host.event("$AppInstall") != null);
        // Host.param decrypts text params, so the stored "from" compares equal to the plain "push"
        // given.
        assertEquals("push", Host.param(Host.event("$AppStart"), "from"));
        assertNotNull(Host.event("$AppEnd"));
    }
}
