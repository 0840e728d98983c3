/*
 * Sets global properties, including an empty key and a null value that are both refused. It checks
 * which stored events carry them. An ordinary event gets the property, an id starting with "__"
 * gets none, and an event tracked after removal gets none.
 */
package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Global properties. */
@RunWith(RobolectricTestRunner.class)
public class GlobalPropertyTest {

    @Test
    public void globalPropertiesJoinLaterEventsButInternalOnes() throws Exception {
        ActivityTracker tracker = Host.startSdk();
        tracker.setGlobalProperty("plan", "gold");
        tracker.setGlobalProperty("", "refused");
        // A null value is refused like the empty key; neither reaches SdkConfig.extraParams.
        tracker.setGlobalProperty("refused", null);
        tracker.trackEventWithLabel(Host.app, "buy", null, null);
        tracker.trackEventWithLabel(Host.app, "__internal", null, null);
        // The wait comes before the removal so both earlier events are stored first.
        Host.await("events", () -> Host.event("__internal") != null);
        tracker.removeGlobalProperty("plan");
        tracker.trackEventWithLabel(Host.app, "after", null, null);
        Host.await("events", () -> Host.event("after") != null);

        assertEquals("gold", Host.param(Host.event("buy"), "plan"));
        // Size 1 shows that only "plan" was added and no flags join a plain id.
        assertEquals(1, Host.event("buy").params.size());
        assertNull(Host.event("__internal").params);
        assertNull(Host.event("after").params);
        assertFalse(SdkConfig.extraParams.containsKey(""));
        assertFalse(SdkConfig.extraParams.containsKey("refused"));
    }
}
