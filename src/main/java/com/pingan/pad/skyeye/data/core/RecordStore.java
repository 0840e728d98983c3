package com.pingan.pad.skyeye.data.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads one upload batch out of the store and, once the server took it, deletes what it carried.
 */
final class RecordStore {
    /**
     * Packed size, in bytes, that one batch may reach before the rest waits for the next round.
     */
    static final long sizeLimit = 256 * 1024;

    /**
     * The stored sessions that have something to send (page visits, events, or their end), each
     * with its finished activities and its events, then the error reports, until sizeLimit is
     * reached. complete is true only when every loader reported that all of its rows fitted.
     * Returns null when there is nothing to send.
     */
    static DataModels.UploadBatch loadRecords(Module store) {
        if (store == null) {
            return null;
        }
        DataModels.UploadBatch batch = new DataModels.UploadBatch();
        long left = sizeLimit;
        boolean complete = true;
        long[] size = new long[1];
        boolean[] hasAll = new boolean[]{true};
        for (DataModels.SessionRecord session : store.loadSessions()) {
            session.activities = store.loadActivities(session.sessionId, left, size, hasAll);
            left -= size[0];
            complete = hasAll[0];
            for (DataModels.ActivityRecord activity : session.activities) {
                session.keys.add("activity:" + activity.id);
            }
            if (complete) {
                List<String> ids = new ArrayList<String>();
                session.events = store.loadEvents(session.sessionId, left, size, ids, hasAll);
                left -= size[0];
                complete = hasAll[0];
                if (!complete) {
                    // The last row read is the one that crossed the limit; it was not taken.
                    ids.remove(ids.size() - 1);
                }
                for (String id : ids) {
                    session.keys.add("app_event:" + id);
                }
            }
            if (!session.keys.isEmpty() || session.status == 3) {
                DataModels.UploadItem item = new DataModels.UploadItem();
                item.type = 2;
                item.session = session;
                batch.items.add(item);
            }
            if (!complete) {
                break;
            }
        }
        if (complete) {
            batch.items.addAll(store.loadErrorReports(left, hasAll));
            complete = hasAll[0];
        }
        batch.complete = complete;
        return batch.items.isEmpty() ? null : batch;
    }

    /**
     * Deletes exactly the rows the batch carried, and each ended session (status 3) with them.
     */
    static void markUploaded(DataModels.UploadBatch batch, Module store) {
        if (batch == null || batch.items == null || store == null) {
            return;
        }
        Map<String, List<String>> rows = new HashMap<String, List<String>>();
        for (DataModels.UploadItem item : batch.items) {
            if (item.type == 2 && item.session != null) {
                for (String key : item.session.keys) {
                    int split = key.indexOf(':');
                    addRow(rows, key.substring(0, split), key.substring(split + 1));
                }
                if (item.session.status == 3) {
                    store.deleteSession(item.session.sessionId);
                }
            } else if (item.type == 3 && item.data instanceof DataModels.ErrorRecord) {
                addRow(rows, "error_report", ((DataModels.ErrorRecord) item.data).id);
            }
        }
        for (Map.Entry<String, List<String>> entry : rows.entrySet()) {
            store.deleteRowsByIds(entry.getKey(), entry.getValue());
        }
    }

    private static void addRow(Map<String, List<String>> rows, String table, String id) {
        List<String> ids = rows.get(table);
        if (ids == null) {
            ids = new ArrayList<String>();
            rows.put(table, ids);
        }
        ids.add(id);
    }
}
