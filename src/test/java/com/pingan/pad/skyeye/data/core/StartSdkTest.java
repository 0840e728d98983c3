package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * Jobs 1, 4 and 18: the SDK started by a host app, and a labelled event through the provider.
 * Each SDK test class runs in a JVM of its own, as the SDK keeps its state in statics.
 */
@RunWith(RobolectricTestRunner.class)
public class StartSdkTest {

    @Test
    public void initThenLabelledEventIsStoredWithItsParams() throws Exception {
        Application app = Host.start();
        ActivityTracker tracker = ActivityTracker.getInstance();
        tracker.init(app, "abc-123", "store");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("item", "book");
        params.put("price", 5);
        tracker.trackEventWithLabel(app, "buy", "checkout", params);

        Host.await("stored event", () -> Host.event("buy") != null);
        DataModels.EventRecord event = Host.event("buy");
        assertEquals("checkout", event.eventLabel);
        assertEquals("book", StringCipher.decrypt((String) event.params.get("item")));
        assertEquals(5.0, event.params.get("price"));
        assertEquals("123", SdkConfig.appKey);
        assertEquals("store", SdkConfig.channelId);
        // The app-start record opened the session the event is stored under.
        assertEquals(PrefStore.getDeviceId(), SkyEyeDatabase.getInstance().loadSessions().get(0).sessionId);

        // No optional module is in this build; the NoopCrawler serves.
        assertTrue(CrawlerProvider.getProvider() instanceof NoopCrawler);
        assertSame(CrawlerProvider.getProvider(), CrawlerProvider.getProvider());
        assertNull(ReflectionHelper.loadClass("com.pingan.pad.skyeye.point.SkyEyePointModule"));
    }
}
