/*
 * Installs a recording default handler before the SDK starts. It then fires an uncaught exception
 * through whatever handler is default afterwards. The test checks that the same throwable reaches
 * the earlier handler. It also checks that an error report and an $AppCrashed event with its
 * first-day flag are stored.
 */
package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An uncaught exception is reported, recorded as $AppCrashed, then handed on. */
@RunWith(RobolectricTestRunner.class)
public class CrashCaptureTest {

    @Test
    public void uncaughtExceptionIsReportedAndHandedOn() throws Exception {
        final Throwable[] handedOn = new Throwable[1];
        // Set before startSdk so that a handler the SDK installs later has this one to hand on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn[0] = error);
        ActivityTracker tracker = Host.startSdk();
        tracker.setLogEnabled(true);
        tracker.setAutoTrackEnabled(true);

        Throwable crash = new IllegalArgumentException("crash", new NullPointerException("cause"));
        // The handler is invoked directly on the test thread, so no thread actually dies.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, handedOn[0]);
        Host.await("crash stored", () -> Host.event("$AppCrashed") != null && Host.errors().size() == 1);
        String text = new String(Host.errors().get(0).message, "UTF-8");
        assertTrue(text, text.startsWith("java.lang.IllegalArgumentException: crash"));
        // The cause line uses the "Caused by : " form, with a space before the colon, as the
        // stored report writes it.
        assertTrue(text, text.contains("Caused by : java.lang.NullPointerException: cause"));
        assertEquals(Boolean.TRUE.toString(), Host.param(Host.event("$AppCrashed"), "$is_first_day"));
        assertNotNull(CrashReporter.getListener());
    }
}
