package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Device ids, kept in preferences and in an OBB file. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {
    private static final String TDID = "[0-9][0-9a-f]{32}";

    @Test
    public void deviceIdIsKeptAcrossRestartsAndRenewedWhenTheDeviceChanges() throws Exception {
        Application app = Host.start();
        ActivityTracker tracker = ActivityTracker.getInstance();
        tracker.init(app, "abc-123", "store");
        String id = tracker.getDeviceId(app);
        assertTrue(id, id.matches(TDID));
        assertEquals(id, tracker.getDeviceId(app));

        // A new process, whose preferences were cleared: the OBB copy brings the id back.
        DeviceIdentifier.cachedDeviceId = null;
        app.getSharedPreferences("SkyEyeHRX_tdid", Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals(id, DeviceIdentifier.getDeviceCookieId(app));

        // The stored model no longer matches this device: a new id.
        DeviceIdentifier.cachedDeviceId = null;
        PrefStore.setModel(StringUtils.encodeValue("another model"));
        String renewed = DeviceIdentifier.getDeviceCookieId(app);
        assertTrue(renewed, renewed.matches(TDID));
        assertNotEquals(id, renewed);

        String old = tracker.getOldDeviceId(app);
        assertTrue(old, old.matches("3[0-9a-f]{32}"));
        // Both cookie ids come from the same stored UUID on this device, and an equal one is not
        // reported twice.
        assertEquals("", DeviceIdentifier.getNewCookieId(app));
        assertEquals(renewed, DeviceIdentifier.cachedNewCookieId);
        String composite = DeviceIdentifier.getCompositeDeviceInfo(app);
        assertTrue(composite, composite.startsWith("2|"));
        assertEquals(24, composite.split("\\|", -1).length);
        assertEquals(renewed, composite.split("\\|", -1)[6]);
    }
}
