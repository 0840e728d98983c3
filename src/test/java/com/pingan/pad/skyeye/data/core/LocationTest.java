/*
 * Checks when the SDK records a location event, using a Robolectric app whose foreground state
 * comes from a real activity lifecycle. The test calls setLocation, passes GPS text in an event's
 * params, and then reads the stored events back through locations(). It asserts on each location's
 * coordinates, type and background flag.
 */
package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Locations, set directly or found in an event's params, while in the foreground. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    @Test
    public void locationsAreRecordedOnlyInTheForeground() throws Exception {
        ActivityTracker tracker = Host.startSdk();
        tracker.setLocation(10.5, 20.5);
        Host.drain();
        // A location set before any activity has been set up leaves no location event behind.
        assertNull(Host.event("$BindEvent$Location$LBS"));

        Robolectric.buildActivity(Activity.class).setup();
        Host.drain();
        // Setting up an activity puts the app in the foreground. The flag is checked first so the
        // assertions that follow rest on it.
        assertEquals(false, SdkConfig.isBackground);
        tracker.setLocation(121.47, 31.23);
        Map<String, Object> params = new HashMap<String, Object>();
        // This text is read as longitude then latitude, so "1.5,2.5" gives longitude 1.5 and
        // latitude 2.5.
        params.put("black_box_gps", "1.5,2.5");
        tracker.trackEventWithLabel(Host.app, "checkin", null, params);
        Host.await("two locations", () -> locations().size() == 2);

        List<DataModels.EventRecord> locations = locations();
        assertEquals("$BindEvent", locations.get(0).eventLabel);
        // Stored numbers come back as doubles, which is why the types compare as 1.0 and 5.0. A
        // direct setLocation gives type 1 and the params value gives type 5.
        assertEquals(121.47, locations.get(0).params.get("longitude"));
        assertEquals(31.23, locations.get(0).params.get("latitude"));
        assertEquals(1.0, locations.get(0).params.get("type"));
        assertEquals("false", Host.param(locations.get(0), "isBackground"));
        assertEquals(1.5, locations.get(1).params.get("longitude"));
        assertEquals(2.5, locations.get(1).params.get("latitude"));
        assertEquals(5.0, locations.get(1).params.get("type"));
    }

    /**
     * Collects the stored location events in the order Host.events() returns them, so index 0 is
     * the setLocation call and index 1 is the params value.
     */
    private static List<DataModels.EventRecord> locations() {
        List<DataModels.EventRecord> found = new ArrayList<DataModels.EventRecord>();
        for (DataModels.EventRecord event : Host.events()) {
            if ("$BindEvent$Location$LBS".equals(event.eventId)) {
                found.add(event);
            }
        }
        return found;
    }
}
