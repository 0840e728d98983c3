/*
 * Runs the path from recording to upload. An activity visit, a labelled event with params and an
 * error reported twice are stored, and pausing the activity ends the session, after which the SDK
 * posts to the CollectorServer over https. The test then checks what the collector decoded: app
 * key and channel in the query, the session id equal to the device id, the visit's name and
 * duration, event params back in plain text, and the error with repeat 2. Finally it checks that
 * every uploaded row and the session are removed from the store.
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

import java.util.HashMap;
import java.util.Map;

/** Stored records reach the collector decoded, and what it took is deleted. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @Test
    @SuppressWarnings("unchecked")
    public void sessionVisitsEventsAndErrorsArriveAndAreDeleted() throws Exception {
        CollectorServer collector = Host.startCollector();
        ActivityTracker tracker = Host.startSdk();
        // As if the server had just answered: the next upload waits for the pause.
        PrefStore.setLastReplyTime(System.currentTimeMillis());
        tracker.setCrashReportEnabled(true);
        SdkConfig.pauseDelay = 6000;
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("item", "book");
        params.put("price", 5);
        tracker.trackEventWithLabel(Host.app, "buy", "checkout", params);
        Throwable broken = new IllegalStateException("broken");
        // Reporting the same throwable twice yields one error row with repeat 2, as the wait below
        // requires.
        tracker.reportError(Host.app, broken);
        tracker.reportError(Host.app, broken);
        Host.await("stored", () -> Host.event("buy") != null && Host.errors().size() == 1
                && Host.errors().get(0).repeat == 2);
        // Passing 1500 before the pause is what lets the uploaded visit's duration reach at least
        // 1.
        Host.pass(1500);
        activity.pause();
        // Status 3 is the value the uploaded session carries once it has ended; earlier session
        // records may lack it.
        Host.await("ended session", () -> Host.received(collector, "session").stream()
                .anyMatch(session -> Long.valueOf(3).equals(session.get("status"))));

        Map<String, Object> batch = collector.batches.get(0);
        assertEquals("https", batch.get("scheme"));
        Map<String, String> query = (Map<String, String>) batch.get("query");
        assertEquals("123", query.get("ak"));
        assertEquals("store", query.get("ci"));
        assertEquals(PrefStore.getDeviceId(), Host.received(collector, "session").get(0).get("sessionId"));
        Map<String, Object> visit = Host.received(collector, "activities").get(0);
        assertEquals("android.app.Activity", visit.get("name"));
        assertTrue((Long) visit.get("duration") >= 1);
        Map<String, Object> event = Host.receivedEvent(collector, "buy");
        assertEquals("checkout", event.get("eventLabel"));
        assertEquals("book", ((Map<String, Object>) event.get("params")).get("item"));
        // The int 5 put into params arrives as the double 5.0.
        assertEquals(5.0, ((Map<String, Object>) event.get("params")).get("price"));
        Map<String, Object> error = Host.received(collector, "error").get(0);
        assertEquals(2L, error.get("repeat"));
        // The message begins with the exception's toString, class name then message.
        assertTrue(((String) error.get("message")).startsWith("java.lang.IllegalStateException: broken"));

        Host.await("sent rows deleted", () -> Host.events().isEmpty() && Host.activities().isEmpty()
                && Host.errors().isEmpty() && SkyEyeDatabase.getInstance().loadSessions().isEmpty());
        collector.close();
    }
}
