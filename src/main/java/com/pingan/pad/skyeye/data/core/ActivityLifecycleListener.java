/*
 * Turns each activity's resume and pause into page tracking and a foreground/background flag. Both
 * ActivityTracker hooks are called with the activity's local class name as the page name, and
 * SdkConfig.isBackground is updated after them. The other lifecycle callbacks do nothing.
 */
package com.pingan.pad.skyeye.data.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

/**
 * Application.ActivityLifecycleCallbacks exists only from API 14, which is why the class is marked
 * for that level.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
        SkyLog.logQuiet("Lifecycle callback onActivityResumed: ", activity.getLocalClassName());
        ActivityTracker.getInstance().onPageResume(activity, activity.getLocalClassName(), false);

        ActivityTracker.getInstance().autoTrackPageStart(activity, activity.getLocalClassName());
        // This is set only after both tracker calls. Pause sets it to true, so switching between
        // activities leaves it true briefly, until the next activity resumes.
        SdkConfig.isBackground = false;
    }

    public void onActivityPaused(Activity activity) {
        SkyLog.logQuiet("Lifecycle callback onActivityPaused: ", activity.getLocalClassName());
        ActivityTracker.getInstance().onPagePause(activity, activity.getLocalClassName(), false);

        ActivityTracker.getInstance().autoTrackPageEnd(activity, activity.getLocalClassName());
        SdkConfig.isBackground = true;
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    public ActivityLifecycleListener() {
    }
}
