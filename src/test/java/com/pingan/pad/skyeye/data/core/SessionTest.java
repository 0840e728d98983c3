/*
 * Checks session handling through a real activity lifecycle under Robolectric. With pauseDelay set
 * to 6000, a pause of 1000 must keep the session open. A second pause must end it, with status 3,
 * and it must be uploaded to the collector together with two page visits and then deleted locally.
 * The collector decodes numbers as Long, so statuses are compared with Long values.
 */
package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import collector.CollectorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

/** Lifecycle callbacks, the session, its end after a long pause, and page visits. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    @SuppressWarnings("unchecked")
    public void shortPauseKeepsTheSessionAndLongPauseEndsAndUploadsIt() throws Exception {
        CollectorServer collector = Host.startCollector();
        ActivityTracker tracker = Host.startSdk();
        tracker.setCrashReportEnabled(true);
        // This has to be set before the activity is built so that both pauses below are judged
        // against 6000.
        SdkConfig.pauseDelay = 6000;
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        Host.pass(1500);
        activity.pause();
        Host.pass(1000);
        // The pause lasted 1000, under 6000, so the resume continues the same session.
        activity.resume();
        Host.pass(7000);
        // The session is still stored with status 2 after 7000 more.
        assertEquals(2, SkyEyeDatabase.getInstance().loadSessions().get(0).status);

        activity.pause();
        Host.await("ended session uploaded", () -> Host.received(collector, "session").stream()
                .anyMatch(session -> Long.valueOf(3).equals(session.get("status"))));
        Map<String, Object> ended = Host.received(collector, "session").stream()
                .filter(session -> Long.valueOf(3).equals(session.get("status"))).findFirst().get();
        // The ended session reports a duration of at least 5.
        assertTrue("duration " + ended.get("duration"), (Long) ended.get("duration") >= 5);
        List<Map<String, Object>> visits = Host.received(collector, "activities");
        assertEquals(2, visits.size());
        // The second visit names the first visit's activity class as its refer.
        assertEquals("android.app.Activity", visits.get(1).get("refer"));
        Host.await("ended session deleted", () -> SkyEyeDatabase.getInstance().loadSessions().isEmpty());
        collector.close();
    }
}
