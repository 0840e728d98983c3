/*
 * Sends the app crash, install, start and end lifecycle events through HrxAnalytics.onEvent with
 * no label. Each one is sent only while SdkConfig.crashEnabled is true, so turning that flag off
 * stops all four, not only the crash event.
 */
package com.pingan.pad.skyeye.data.core;

import android.content.Context;

import java.util.HashMap;

public class AppLifecycleReporter {

    public static void reportAppCrash(Context context) {
        if (SdkConfig.crashEnabled) {
            HrxAnalytics.onEvent(context, "$AppCrashed", null, null);
        }
    }

    public static void reportAppInstall(Context context) {
        if (SdkConfig.crashEnabled) {
            HrxAnalytics.onEvent(context, "$AppInstall", null, null);
        }
    }

    /**
     * The caller's map is passed on unchanged as the event parameters, and it may be null.
     */
    public static void reportAppStart(Context context, HashMap startKVs) {
        if (SdkConfig.crashEnabled) {
            HrxAnalytics.onEvent(context, "$AppStart", null, startKVs);
        }
    }

    public static void reportAppEnd(Context context, HashMap endKVs) {
        if (SdkConfig.crashEnabled) {
            HrxAnalytics.onEvent(context, "$AppEnd", null, endKVs);
        }
    }
}
