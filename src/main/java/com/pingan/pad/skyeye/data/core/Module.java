/*
 * Declares the storage calls the SDK shares: ApiModule writes sessions and page visits,
 * ErrorReporter writes crash text, and RecordStore reads one size-limited batch and afterwards
 * deletes the rows that batch carried.
 */
package com.pingan.pad.skyeye.data.core;

import java.util.List;
import java.util.Map;

/**
 * The store of sessions, activities (page visits), events and error reports; SkyEyeDatabase is
 * the one implementation, reached through HrxAnalytics.ServiceFactory.createService(1).
 */
abstract class Module {

    /**
     * Throws the stored data away and starts again from an empty store.
     */
    public abstract void recreate();

    abstract long saveSession(String sessionId, long startTime, long interval, int isConnected);

    abstract long updateSessionLaunch(String sessionId);

    abstract long updateSessionDuration(String sessionId, int duration);

    abstract long deleteSession(String sessionId);

    abstract List<DataModels.SessionRecord> loadSessions();

    /**
     * Returns the new row id, which ApiModule keeps and later passes to updateActivity only when
     * it is above 0.
     */
    abstract long saveActivity(String sessionId, String name, long startTime, int duration, String refer,
            long realtime, Map<String, Object> paramap);

    abstract long updateActivity(long id, long endTime, Map<String, Object> paramap);

    abstract long fixActivityDurations(String sessionId, long leaveTime);

    abstract long deleteActivitiesBySession(String sessionId);

    /**
     * Writes the bytes used into retSize[0] and false into hasAll[0] when rows were left;
     * RecordStore subtracts retSize[0] from its remaining budget.
     */
    abstract List<DataModels.ActivityRecord> loadActivities(String sessionId, long limitSize, long[] retSize,
            boolean[] hasAll);

    abstract long saveEvent(String sessionId, String eventId, String eventLabel, long occurTime,
            Map<String, Object> paramap);

    abstract long deleteEventsBySession(String sessionId);

    /**
     * RecordStore passes the table names "activity", "app_event" and "error_report".
     */
    abstract long deleteRowsByIds(String tableName, List<String> ids);

    /**
     * When hasAll[0] comes back false, the last id added belongs to the row that crossed the
     * limit, so RecordStore drops it.
     */
    abstract List<DataModels.EventRecord> loadEvents(String sessionId, long limitSize, long[] retSize,
            List<String> ids, boolean[] hasAll);

    abstract long saveError(long errorTime, String cacheString);

    abstract List<DataModels.UploadItem> loadErrorReports(long limitSize, boolean[] hasAll);
}
