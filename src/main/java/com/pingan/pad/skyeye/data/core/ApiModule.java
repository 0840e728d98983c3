/*
 * Turns the session and page messages that HrxAnalytics posts into stored sessions and page
 * visits: apiType 1 (app start) and 2 (resume) open the session, 6 and 7 start and end a page
 * visit, and 3 with sessionEnd 1 ends the session and asks for an upload. Records are kept under
 * the id that EventTracker stores events under, with one session row per id. Registration with
 * ComponentRegistry happens when the class loads.
 */
package com.pingan.pad.skyeye.data.core;

import java.util.HashMap;
import java.util.Map;

final class ApiModule extends AsyncSender<HrxAnalytics.EventMessage> {
    private final Module store;

    /**
     * Row of the page visit that has started and not yet ended, or -1.
     */
    private long activityId = -1;

    /**
     * Name of the last page started in this session, the refer of the next one.
     */
    private String lastPage = "";

    private ApiModule() {
        store = HrxAnalytics.ServiceFactory.createService(1);
    }

    static {
        try {
            ComponentRegistry.getInstance().register(Holder.instance);
        } catch (Throwable e) {
            SkyLog.logError(e);
        }
    }

    /**
     * Loads the class, which registers the module.
     */
    static void init() {
    }

    @Override
    public void handleEvent(HrxAnalytics.EventMessage message) {
        if (message == null || message.params == null) {
            return;
        }
        HashMap<String, Object> params = message.params;
        int apiType = Integer.parseInt(String.valueOf(params.get("apiType")));
        long occurTime = Long.parseLong(String.valueOf(params.get("occurTime")));
        switch (apiType) {
            case 1:
            case 2:
                openSession(sessionId(), occurTime);
                break;
            case 6:
                String page = String.valueOf(params.get("pageName"));
                activityId = store.saveActivity(sessionId(), page, occurTime, 0, lastPage, occurTime, toMap(params.get("map")));
                lastPage = page;
                break;
            case 7:
                if (activityId > 0) {
                    store.updateActivity(activityId, occurTime, toMap(params.get("map")));
                    activityId = -1;
                }
                break;
            case 3:
                if ("1".equals(String.valueOf(params.get("sessionEnd")))) {
                    endSession(sessionId(), occurTime);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The stored device id; when none is stored yet, the cookie id becomes it.
     */
    private static String sessionId() {
        String id = PrefStore.getDeviceId();
        if (StringUtils.isEmpty(id)) {
            id = DeviceIdentifier.getDeviceCookieId(SdkConfig.appContext);
            PrefStore.setDeviceId(id);
        }
        return id;
    }

    /**
     * Does nothing while a session is open. Otherwise reuses the row stored for the id, or saves a
     * new launched one as SkyEyeDatabase seeds its first row, and keeps the session's start.
     */
    private void openSession(String id, long occurTime) {
        if (SdkConfig.sessionStartTime > 0) {
            return;
        }
        for (DataModels.SessionRecord session : store.loadSessions()) {
            if (id.equals(session.sessionId)) {
                SdkConfig.sessionStartTime = session.startTime;
                return;
            }
        }
        store.saveSession(id, occurTime, occurTime - 30000L, NetworkTypeInfo.connected ? 1 : -1);
        store.updateSessionLaunch(id);
        SdkConfig.sessionStartTime = occurTime;
    }

    /**
     * Closes the page visits left open, stores the duration in whole seconds (at least 1, as a
     * duration of 0 marks a running session), closes the session and asks for an upload now.
     */
    private void endSession(String id, long occurTime) {
        store.fixActivityDurations(id, occurTime);
        if (SdkConfig.sessionStartTime > 0) {
            store.updateSessionDuration(id, (int) Math.max(1, (occurTime - SdkConfig.sessionStartTime) / 1000));
        }
        SdkConfig.sessionStartTime = 0;
        activityId = -1;
        lastPage = "";
        DataSubmitter.getInstance().scheduleNext(true);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(Object map) {
        return map instanceof Map ? (Map<String, Object>) map : null;
    }

    static class Holder {
        static final ApiModule instance = new ApiModule();
    }
}
