/*
 * Sends three events through HrxAnalytics.onEvent after a standard start and checks the stored
 * rows. The "$" id gets three flag params beside its own. A plain id keeps its label with no
 * params. An empty id is not stored.
 */
package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** The event rules, in process: the "$" flags and the empty id. */
@RunWith(RobolectricTestRunner.class)
public class EventRulesTest {

    @Test
    public void dollarIdsGetFlagsAndEmptyIdsAreDropped() throws Exception {
        Host.startSdk();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("level", 3);
        HrxAnalytics.onEvent(Host.app, "$Login", null, params);
        HrxAnalytics.onEvent(Host.app, "plain", "label", null);
        HrxAnalytics.onEvent(Host.app, "", "dropped", null);
        Host.await("events", () -> Host.event("plain") != null && Host.event("$Login") != null);
        // The wait covers only the two named events; drain then lets the empty-id call finish its
        // path before its absence is checked.
        Host.drain();

        DataModels.EventRecord login = Host.event("$Login");
        // The integer 3 comes back as the double 3.0.
        assertEquals(3.0, login.params.get("level"));
        // Flags are stored as the strings "true" and "false", read back through Host.param.
        assertEquals("true", Host.param(login, "$is_first_day"));
        assertEquals("false", Host.param(login, "$is_login_id"));
        assertEquals("false", Host.param(login, "$resume_from_background"));
        assertNull(Host.event("plain").params);
        assertEquals("label", Host.event("plain").eventLabel);
        assertNull(Host.event(""));
        // The label check catches the dropped call even if it had been stored under some other id.
        for (DataModels.EventRecord event : Host.events()) {
            assertFalse("dropped".equals(event.eventLabel));
        }
    }
}
