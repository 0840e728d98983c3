package com.pingan.pad.skyeye.data.core;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;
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

    /** Polls, running the main looper's due tasks, until the condition holds or 20 s pass. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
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
        return SkyEyeDatabase.getInstance().loadEvents(PrefStore.getDeviceId(), Long.MAX_VALUE, new long[1],
                new ArrayList<String>(), new boolean[1]);
    }

    static DataModels.EventRecord event(String eventId) {
        for (DataModels.EventRecord event : events()) {
            if (eventId.equals(event.eventId)) {
                return event;
            }
        }
        return null;
    }

    static List<DataModels.ActivityRecord> activities() {
        return SkyEyeDatabase.getInstance().loadActivities(PrefStore.getDeviceId(), Long.MAX_VALUE, new long[1],
                new boolean[1]);
    }
}
