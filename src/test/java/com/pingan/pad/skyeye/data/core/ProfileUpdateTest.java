/*
 * Checks that each profile call stores one event with id "$BindEvent$USERPROFILE$UPDATE". The
 * event's label is the update type, and that same type is repeated in the "$type$" param. Nine
 * calls are made, but only five carry data, so only five events may be stored, in call order. The
 * test reads their types and values back.
 */
package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Profile updates. */
@RunWith(RobolectricTestRunner.class)
public class ProfileUpdateTest {

    @Test
    public void eachCallSendsItsUpdateTypeAndNothingWithoutAName() throws Exception {
        ActivityTracker tracker = Host.startSdk();
        Map<String, Object> start = new HashMap<String, Object>();
        start.put("vip", "yes");
        tracker.trackAppStart(Host.app, start);
        // An empty params map still stores an update, of type "setOnce".
        tracker.trackAppEnd(Host.app, new HashMap<String, Object>());
        tracker.setContextProperty(Host.app, "city", "Shanghai");
        tracker.setSuperProperty(Host.app, "age", 30);
        tracker.trackPageView(Host.app, "nickname");
        // These four calls have null params, an empty name, a null name or an empty name, and none
        // of them stores an event.
        tracker.trackAppStart(Host.app, null);
        tracker.setContextProperty(Host.app, "", "x");
        tracker.setSuperProperty(Host.app, null, "x");
        tracker.trackPageView(Host.app, "");
        Host.await("five updates", () -> Host.events().size() == 5);
        Host.drain();

        List<String> types = new ArrayList<String>();
        for (DataModels.EventRecord event : Host.events()) {
            assertEquals("$BindEvent$USERPROFILE$UPDATE", event.eventId);
            assertEquals(event.eventLabel, Host.param(event, "$type$"));
            types.add(event.eventLabel);
        }
        assertEquals(5, Host.events().size());
        // Types by call: trackAppStart gives set, trackAppEnd gives setOnce, setContextProperty
        // gives set, setSuperProperty gives setOnce and trackPageView gives delete.
        assertEquals(List.of("set", "setOnce", "set", "setOnce", "delete"), types);
        assertEquals("yes", Host.param(Host.events().get(0), "vip"));
        assertEquals("Shanghai", Host.param(Host.events().get(2), "city"));
        assertEquals(30.0, Host.param(Host.events().get(3), "age"));
        // The delete update carries the named key with an empty value.
        assertEquals("", Host.param(Host.events().get(4), "nickname"));
    }
}
