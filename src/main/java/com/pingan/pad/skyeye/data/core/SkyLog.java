/*
 * logInfo joins its strings with tabs and writes them to Logcat only in debug builds. logMessage,
 * logError and logWithCause all end in logSilently, whose body is empty, so they produce no
 * output.
 */
package com.pingan.pad.skyeye.data.core;

import android.util.Log;

/**
 * Helper class for logging
 */
public class SkyLog {
    private final static BoundedLinkedList<Integer> cache = new BoundedLinkedList<Integer>(1000);

    public static void logQuiet(String...objects) {
    	// Place holder
    }

    public static void logInfo(String...objects) {
        if (BuildConfig.DEBUG) {
            StringBuilder b = new StringBuilder();
            for (String o : objects) {
                b.append("\t").append(o);
            }
            // trim removes the leading tab added before the first string.
            Log.i("SkyEyeHRXLog", b.toString().trim());
        }
    }

    public static void logMessage(String message) {
        logWithCause(message, null);
    }

    public static void logError(Throwable error) {
        logWithCause("error", error);
    }

    public static void logWithCause(String message, Throwable error) {
        logSilently(message, error);
    }

    private static void logSilently(String message, Throwable error) {

    }
}
