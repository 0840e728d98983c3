/*
 * Reports one exception twice and another with a 6000-character message, then reads the stored
 * error rows. The repeated exception is one row with count 2. The long one is cut to 5000
 * characters. Rows carry the version code.
 */
package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Error reports, cut to 5000 characters, a repeat raising the stored count. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {

    @Test
    public void errorsAreStoredOnceWithTheirRepeatCount() throws Exception {
        ActivityTracker tracker = Host.startSdk();
        Throwable error = new IllegalStateException("broken");
        tracker.reportError(Host.app, error);
        tracker.reportError(Host.app, error);
        // 6000 'x' characters, made by replacing the nul chars of a fresh char array.
        tracker.reportError(Host.app, new RuntimeException(new String(new char[6000]).replace('\0', 'x')));
        Host.await("two error rows", () -> Host.errors().size() == 2 && Host.errors().get(0).repeat == 2);

        List<DataModels.ErrorRecord> errors = Host.errors();
        String text = new String(errors.get(0).message, "UTF-8");
        // The stack trace follows the first line after "\r\n\t", the line break form the stored
        // report uses.
        assertTrue(text, text.startsWith("java.lang.IllegalStateException: broken\r\n\t"));
        assertEquals(2, errors.get(0).repeat);
        assertEquals(5000, new String(errors.get(1).message, "UTF-8").length());
        assertEquals(1, errors.get(1).repeat);
        // "21" is the version code Host.start gave the package, stored as text.
        assertEquals("21", errors.get(0).versionCode);
    }
}
