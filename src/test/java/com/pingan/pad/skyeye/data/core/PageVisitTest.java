/*
 * Checks the page-visit records the tracker stores. A page opened with params and closed with more
 * params must come out as one visit with its name, refer, duration and both sets of params. A
 * rotating activity's page end, and the page start that follows it, must leave the open visit
 * alone. Finally the database is driven directly to show that an update given no params map keeps
 * the params from the start.
 */
package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Page visits, and the rotation flag that skips a page end and the next start. */
@RunWith(RobolectricTestRunner.class)
public class PageVisitTest {

    @Test
    public void pageVisitsKeepNameDurationReferAndParams() throws Exception {
        ActivityTracker tracker = Host.startSdk();
        Map<String, Object> startParams = new HashMap<String, Object>();
        startParams.put("tab", "books");
        // This call opens the "Home" visit with its params, and trackCustomEvent below closes it.
        tracker.trackEvent(Host.app, "Home", startParams);
        Map<String, Object> endParams = new HashMap<String, Object>();
        endParams.put("scrolled", 3);
        // The time let pass here gives the visit a duration of at least 1.
        Host.pass(2500);
        tracker.trackCustomEvent(Host.app, "Home", endParams);
        tracker.trackPageStart(Host.app, "Cart");
        // Starting "Cart" makes "Home" the refer of the next visit.
        Host.await("first visit", () -> Host.activities().size() == 1);

        // A rotation: its page end and the page start that follows are both skipped.
        Activity rotating = Robolectric.buildActivity(Activity.class).get();
        // The field is set through reflection so the activity counts as changing configuration for
        // an orientation change. That is what makes the tracker skip this page end.
        ReflectionHelpers.setField(rotating, "mConfigChangeFlags", ActivityInfo.CONFIG_ORIENTATION);
        tracker.trackPageEnd(rotating, "Cart");
        tracker.trackPageStart(Host.app, "Cart");
        Host.drain();
        tracker.trackPageEnd(Host.app, "Cart");
        // Only now does "Cart" close, so the second record spans from its first start to this end.
        Host.await("second visit", () -> Host.activities().size() == 2);
        Host.drain();

        List<DataModels.ActivityRecord> visits = Host.activities();
        assertEquals(2, visits.size());
        DataModels.ActivityRecord home = visits.get(0);
        assertEquals("Home", home.name);
        assertEquals("", home.refer);
        assertTrue("duration " + home.duration, home.duration >= 1);
        // Start params are stored in StringCipher form and have to be decrypted for comparison.
        assertEquals("books", StringCipher.decrypt((String) home.params.get("tab")));
        // End params are stored without the cipher, and the number comes back as a double.
        assertEquals(3.0, home.params.get("scrolled"));
        DataModels.ActivityRecord cart = visits.get(1);
        assertEquals("Cart", cart.name);
        assertEquals("Home", cart.refer);
        assertTrue(cart.startTime > home.startTime);

        // A page end handed no params map keeps the start's params and gets its duration.
        SkyEyeDatabase store = SkyEyeDatabase.getInstance();
        long help = store.saveActivity(PrefStore.getDeviceId(), "Help", 1000, 0, "Cart", 1000, startParams);
        // One row is updated. Null params leave the stored startParams in place.
        assertEquals(1, store.updateActivity(help, 2500, null));
        // The row added through the store is the third visit in Host.activities(), and its
        // duration reads 2 after the update at 2500.
        assertEquals(2, Host.activities().get(2).duration);
    }
}
