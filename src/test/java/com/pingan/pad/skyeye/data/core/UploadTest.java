package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import collector.CollectorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private CollectorServer collector;
    private Application app;

    @Before
    public void setUp() throws Exception {
        collector = new CollectorServer(0);
        collector.trustInThisJvm();
        StringConfig.defaultKeys[0] = StringConfig.defaultKeys[1] = "localhost:" + collector.getPort();
        StringConfig.fallbackKeys[0] = StringConfig.fallbackKeys[1] = "127.0.0.1";
        app = Host.start();
    }

    @After
    public void tearDown() throws Exception {
        collector.close();
    }

    @Test
    public void storedRecordsArriveAndAreDeleted() throws Exception {
        ActivityTracker tracker = ActivityTracker.getInstance();
        tracker.init(app, "abc-123", "store");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("item", "book");
        tracker.trackEventWithLabel(app, "buy", "checkout", params);
        Host.await("stored event", () -> Host.event("buy") != null);
        DataSubmitter.getInstance().scheduleNext(true);
        Host.await("batch", () -> collector.batches.size() > 0);
        Host.await("rows deleted", () -> Host.events().isEmpty());
        Map<String, Object> batch = collector.batches.get(0);
        assertEquals("https", batch.get("scheme"));
        System.out.println(batch);
    }
}
