package com.pingan.pad.skyeye.data.core;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import collector.CollectorServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays the host app under Robolectric: permissions granted as an install would, the provider
 * registered for the app's authority, and bounded waits on the SDK's threads.
 */
final class Host {
    static Application app;

    static Application start(boolean granted) {
        app = RuntimeEnvironment.getApplication();
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        }
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "2.1";
        info.setLongVersionCode(21);
        // Shared storage, where the OBB folder lies.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("storage");
        // This device has no advertising-id service to bind.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        Robolectric.setupContentProvider(SkyEyeContentProvider.class, HrxConstants.getContentProviderAuthority(app));
        return app;
    }

    static Application start() {
        return start(true);
    }

    /** Starts the collector stand-in and points the SDK at it, as a host does before init. */
    static CollectorServer startCollector() throws Exception {
        CollectorServer collector = new CollectorServer(0);
        collector.trustInThisJvm();
        StringConfig.defaultKeys[0] = StringConfig.defaultKeys[1] = "localhost:" + collector.getPort();
        StringConfig.fallbackKeys[0] = StringConfig.fallbackKeys[1] = "127.0.0.1";
        return collector;
    }

    /** Every record of the given kind ("session", "activities", "events", "error") the collector took. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> received(CollectorServer collector, String kind) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        synchronized (collector.batches) {
            for (Map<String, Object> batch : collector.batches) {
                for (Object item : (List<Object>) batch.get("items")) {
                    Map<String, Object> map = (Map<String, Object>) item;
                    Map<String, Object> session = (Map<String, Object>) map.get("session");
                    if (kind.equals("error") && map.containsKey("error")) {
                        found.add((Map<String, Object>) map.get("error"));
                    } else if (session != null && kind.equals("session")) {
                        found.add(session);
                    } else if (session != null && session.containsKey(kind)) {
                        found.addAll((List<Map<String, Object>>) session.get(kind));
                    }
                }
            }
        }
        return found;
    }

    /** The received event with that id, or null. */
    static Map<String, Object> receivedEvent(CollectorServer collector, String eventId) {
        for (Map<String, Object> event : received(collector, "events")) {
            if (eventId.equals(event.get("eventId"))) {
                return event;
            }
        }
        return null;
    }

    /** Starts the host app and the SDK with key "abc-123" and channel "store". */
    static ActivityTracker startSdk() throws Exception {
        start();
        ActivityTracker tracker = ActivityTracker.getInstance();
        tracker.init(app, "abc-123", "store");
        await("SDK started", () -> HrxAnalytics.initialized && PrefStore.getDeviceId() != null);
        return tracker;
    }

    /**
     * Polls until the condition holds, for at most 1000 rounds. Each round moves the device clock
     * on by 100 ms and runs the main looper's due tasks, so delayed messages on the SDK's threads
     * come due.
     */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int round = 0; round < 1000; round++) {
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * Lets the given time pass, in steps, with the SDK's threads running: the device clock that
     * delays messages and the wall clock that the SDK stamps records with.
     */
    static void pass(long millis) throws Exception {
        for (long passed = 0; passed < millis; passed += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Waits until a reply of the collector has been handled and nothing is being sent. */
    static void awaitReply(long repliesBefore) throws Exception {
        await("reply handled", () -> PrefStore.getLastReplyTime() > repliesBefore);
        drain();
    }

    /** Waits until the work thread and the processing thread have run all that was queued before. */
    static void drain() throws Exception {
        final boolean[] done = new boolean[2];
        StringUtils.execute(() -> done[0] = true);
        await("work thread", () -> done[0]);
        ProcessingHandler.getHandler().post(() -> done[1] = true);
        await("processing thread", () -> done[1]);
    }

    static List<DataModels.EventRecord> events() {
        return events(PrefStore.getDeviceId());
    }

    /** Every stored event of the session, whatever its size. */
    static List<DataModels.EventRecord> events(String sessionId) {
        return SkyEyeDatabase.getInstance().loadEvents(sessionId, Long.MAX_VALUE, new long[1], new ArrayList<String>(),
                new boolean[1]);
    }

    /** Every stored error report. */
    static List<DataModels.ErrorRecord> errors() {
        List<DataModels.ErrorRecord> errors = new ArrayList<DataModels.ErrorRecord>();
        for (DataModels.UploadItem item : SkyEyeDatabase.getInstance().loadErrorReports(Long.MAX_VALUE, new boolean[1])) {
            errors.add((DataModels.ErrorRecord) item.data);
        }
        return errors;
    }

    static DataModels.EventRecord event(String eventId) {
        for (DataModels.EventRecord event : events()) {
            if (eventId.equals(event.eventId)) {
                return event;
            }
        }
        return null;
    }

    /** A stored param as the app gave it: text params are kept in StringCipher form. */
    static Object param(DataModels.EventRecord event, String key) {
        Object value = event.params == null ? null : event.params.get(key);
        return value instanceof String ? StringCipher.decrypt((String) value) : value;
    }

    static List<DataModels.ActivityRecord> activities() {
        return SkyEyeDatabase.getInstance().loadActivities(PrefStore.getDeviceId(), Long.MAX_VALUE, new long[1],
                new boolean[1]);
    }
}
