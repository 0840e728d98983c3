/*
 * Parses the JSON text from getDefaultProperties after a standard SDK start. It checks the app
 * key, partner, device id, product version, OS and model fields against known values, the format
 * of the pixel field, and the presence of the remaining keys.
 */
package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The default properties. */
@RunWith(RobolectricTestRunner.class)
public class DefaultPropertiesTest {

    @Test
    public void defaultPropertiesDescribeAppUserAndDevice() throws Exception {
        ActivityTracker tracker = Host.startSdk();
        JSONObject json = new JSONObject(tracker.getDefaultProperties(Host.app));
        assertEquals("123", json.getString("appkey"));
        assertEquals("store", json.getString("partnerid"));
        assertEquals(tracker.getDeviceId(Host.app), json.getString("deviceid"));
        assertEquals("Android+SkyEyeHRX+V1.6.2.7", json.getString("productversion"));
        assertEquals("Android", json.getString("os_name"));
        assertEquals(SystemInfo.getModelName(), json.getString("devicemodel"));
        // pixel must be three integers joined by "*", e.g. "480*800*240".
        assertTrue(json.getString("pixel").matches("\\d+\\*\\d+\\*\\d+"));
        // These values vary with device and user, so only their presence is checked.
        for (String key : new String[]{"userid", "appVersionName", "network", "isp", "osversion", "language"}) {
            assertTrue(key, json.has(key));
        }
    }
}
