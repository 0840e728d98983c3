/*
 * Receives event messages asynchronously and keeps only those with apiType 4. For each, it merges
 * the global extra parameters with the event's own map, stores the event under the device id, and
 * asks DataSubmitter to schedule an upload. Registration with ComponentRegistry happens when the
 * class loads.
 */
package com.pingan.pad.skyeye.data.core;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

class EventTracker extends AsyncSender<HrxAnalytics.EventMessage> {
    private Module eventStore;

    public static EventTracker getInstance() {
        return Holder.instance;
    }

    private EventTracker() {
        this.eventStore = HrxAnalytics.ServiceFactory.createService(1);
    }

    static {
        try {
            ComponentRegistry.getInstance().register(getInstance());
        } catch (Throwable e) {
            SkyLog.logError(e);
        }
    }

    /**
     * Missing keys become the text "null" through String.valueOf; occurTime must hold a decimal
     * number because storeEvent parses it as a long.
     */
    void track(HashMap<String, Object> p) {
        if (p.containsKey("map") && (p.get("map") instanceof Map)) {
            Map<String, Object> sub = (Map) p.get("map");
            storeEvent(String.valueOf(p.get("event_id")), String.valueOf(p.get("eventLabel")), String.valueOf(p.get("occurTime")), sub);
            return;
        }
        storeEvent(String.valueOf(p.get("event_id")), String.valueOf(p.get("eventLabel")), String.valueOf(p.get("occurTime")), null);
    }

    private final void storeEvent(String eventId, String label, String occurTimeStr, Map<String, Object> paramMap) {
        String deviceId = PrefStore.getDeviceId();
        if (StringUtils.isEmpty(deviceId)) {
            // A fixed placeholder is used when no device id is stored, so events are still kept.
            deviceId = "Id123456789";
        }
        this.eventStore.saveEvent(deviceId, eventId, label, Long.valueOf(occurTimeStr).longValue(), paramMap);
        // Passing false lets the usual session-timeout delay apply and does not force an immediate
        // upload.
        DataSubmitter.getInstance().scheduleNext(false);
    }

    @Override
    public void handleEvent(HrxAnalytics.EventMessage data) {
        prepareEvent(data);
    }

    private final void prepareEvent(HrxAnalytics.EventMessage data) {
        if (data == null || data.params == null) {
            return;
        }
        // parseInt throws when apiType is missing or not numeric.
        int apiType = Integer.parseInt(String.valueOf(data.params.get("apiType")));
        if (apiType != 4) {
            return;
        }
        // The TreeMap keeps the keys sorted. Per-event entries are put after the global ones, so
        // they win on the same key.
        Map<String, Object> finalMap = new TreeMap<>();
        String eventId = String.valueOf(data.params.get("event_id"));
        // Global extra parameters are not attached to internal events (ids starting with "__")
        if (SdkConfig.extraParams.size() > 0 && eventId != null && !eventId.startsWith("__")) {
            for (Map.Entry<String, Object> entry : SdkConfig.extraParams.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Entries with a null or empty key are dropped, and null values become empty
                // strings; the per-event loop below does the same.
                if (key != null && !"".equals(key)) {
                    if (value == null) {
                        value = "";
                    }
                    finalMap.put(key, value);
                }
            }
        }
        Object mapO = data.params.get("map");
        if (mapO != null && (mapO instanceof Map)) {
            Map<String, Object> map = (Map) mapO;
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (key != null && !"".equals(key)) {
                    if (value == null) {
                        value = "";
                    }
                    finalMap.put(key, value);
                }
            }
        }
        // The merged map replaces the original one in params before track reads it.
        data.params.put("map", finalMap);
        track(data.params);
    }

    static class Holder {
        public static final EventTracker instance = new EventTracker();

        Holder() {
        }
    }
}
