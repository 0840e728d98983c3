/*
 * Declares the package-private contract of the analytics SDK. It covers setup with an app id and
 * channel number, reading current and legacy device ids, and several ways to track events, pages
 * and app start and end. It also covers global, context and super properties, location, error
 * reports, the real-time event list, and switches for logging, auto-tracking and crash reporting.
 */
package com.pingan.pad.skyeye.data.core;

import android.content.Context;

import java.util.List;
import java.util.Map;

interface SkyEyeApi {

    void init(Context context, String appId, String channelNumber);

    String getDeviceId(Context context);

    String getOldDeviceId(Context context);

    void trackEvent(Context context, String event, Map<String, Object> map);

    void trackCustomEvent(Context context, String event, Map<String, Object> map);

    void trackEventWithLabel(Context context, String event, String label, Map<String, Object> map);

    void setLocation(double longitude, double latitude);

    void setLogEnabled(boolean enable);

    void setAutoTrackEnabled(boolean enable);

    void reportError(Context context, Throwable throwable);


    void setGlobalProperty(String key, Object value);

    void removeGlobalProperty(String key);

    void setCrashReportEnabled(boolean enable);

    void trackAppStart(Context context, Map<String, Object> extras);

    void trackAppEnd(Context context, Map<String, Object> extras);


    void setContextProperty(Context context, String event, Object property);

    void setSuperProperty(Context context, String event, Object property);

    void trackPageView(Context context, String pageName);

    String getDefaultProperties(Context context);

    /**
     * Real-time events are given as a list of event names. They are added and removed as whole
     * lists.
     */
    void addRealTimeEvents(List<String> realTimeEvents);

    void removeRealTimeEvents(List<String> events);

}
