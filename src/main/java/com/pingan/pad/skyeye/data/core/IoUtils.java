package com.pingan.pad.skyeye.data.core;

import java.io.Closeable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stream and date helpers
 */
final class IoUtils {

    /**
     * Closes each non-null stream in turn; a failure is logged and the rest are still closed.
     */
    static void closeQuietly(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (Throwable e) {
                SkyLog.logError(e);
            }
        }
    }

    /**
     * The local day of the given time, for example "2026-12-18".
     */
    static String formatDate(long time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
    }
}
