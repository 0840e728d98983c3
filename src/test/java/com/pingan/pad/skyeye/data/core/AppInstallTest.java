/*
 * Checks that the install event is stored only once per install. The SDK is started with auto
 * tracking on, and the test waits for $AppInstall. It then forces a second init in the same
 * process and drains the SDK's threads. Finally it counts the stored install events.
 */
package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** $AppInstall once per install. */
@RunWith(RobolectricTestRunner.class)
public class AppInstallTest {

    @Test
    public void appInstallIsReportedOncePerInstall() throws Exception {
        Application app = Host.start();
        ActivityTracker tracker = ActivityTracker.getInstance();
        tracker.setAutoTrackEnabled(true);
        tracker.init(app, "abc-123", "store");
        Host.await("install event", () -> Host.event("$AppInstall") != null);
        // Presence of the $is_first_day param is mapped to 1.0 or 0.0, so this only proves the
        // flag exists, not its value.
        assertEquals(1.0, Host.event("$AppInstall").params.get("$is_first_day") != null ? 1.0 : 0.0, 0);

        // Clearing the flag lets init run again, as a later launch would, while stored preferences
        // are left as they are.
        HrxAnalytics.initialized = false;
        HrxAnalytics.init(app, "abc-123", "store");
        Host.drain();
        int installs = 0;
        for (DataModels.EventRecord event : Host.events()) {
            installs += "$AppInstall".equals(event.eventId) ? 1 : 0;
        }
        assertEquals(1, installs);
        assertNotNull(PrefStore.getDeviceId());
    }
}
