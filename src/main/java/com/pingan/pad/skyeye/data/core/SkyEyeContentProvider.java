/*
 * Receives analytics commands as inserts on path-named URIs under this app's authority and serves
 * device ids and default properties through query. Events that arrive before an "init" insert has
 * completed are held in a bounded queue. Once HrxAnalytics reports itself initialized, the queue
 * is drained in arrival order. Every handler reads its fields from the ContentValues and calls
 * HrxAnalytics or SdkConfig using the SdkConfig.appContext set in onCreate.
 */
package com.pingan.pad.skyeye.data.core;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * 通过Uri接收统计事件，并提供设备信息查询
 */

public class SkyEyeContentProvider extends ContentProvider {

    /**
     * The matcher is static and has no routes until onCreate registers them. Codes 1 to 16 stand
     * for the URI paths and are reused as event types in dispatchEvent.
     */
    private static UriMatcher uriMatcher = null;
    private String authority;

    /**
     * 初始化成功之前先将事件缓存
     */
    private volatile boolean ready = false;
    /**
     * The queue is built with a bound of 1 << 10, which is 1024 entries. It holds ContentValues
     * that already carry their "event_type".
     */
    private BoundedLinkedList<ContentValues> pendingEvents = new BoundedLinkedList<>(1 << 10);

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    }

    @Override
    public boolean onCreate() {
        Context mContext = getContext();//获取应用程序环境
        // Every handler and query passes SdkConfig.appContext, so it must be set here before any
        // insert or query is served.
        SdkConfig.appContext = mContext;
        authority = HrxConstants.getContentProviderAuthority(getContext());
        uriMatcher.addURI(authority, "init", 1);
        uriMatcher.addURI(authority, "on_resume", 2);
        uriMatcher.addURI(authority, "on_pause", 3);
        uriMatcher.addURI(authority, "on_page_start", 4);
        uriMatcher.addURI(authority, "on_page_end", 5);
        uriMatcher.addURI(authority, "on_event", 6);
        uriMatcher.addURI(authority, "on_error", 7);
        uriMatcher.addURI(authority, "set_global", 8);
        uriMatcher.addURI(authority, "remove_global", 9);
        uriMatcher.addURI(authority, "get_device_id", 10);
        uriMatcher.addURI(authority, "start_location", 11);
        uriMatcher.addURI(authority, "set_location", 12);
        uriMatcher.addURI(authority, "get_old_device_id", 13);
        uriMatcher.addURI(authority, "get_default_properties", 14);
        uriMatcher.addURI(authority, "add_real_time_event", 15);
        uriMatcher.addURI(authority, "remove_real_time_event", 16);
        return true;
    }

    /**
     * 用于获取deviceid及默认属性
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String deviceId;
        try {
            // Codes 10, 13 and 14 each return a one-row, one-column cursor whose column is named
            // after the path. Any other URI gets null.
            switch (uriMatcher.match(uri)) {
                case 10:
                    deviceId = HrxAnalytics.getDeviceId(SdkConfig.appContext);
                    MatrixCursor resultCursor = new MatrixCursor(new String[]{"get_device_id"});
                    resultCursor.addRow(new Object[]{deviceId});
                    return resultCursor;
                case 13:
                    String oldDeviceId = DeviceIdentifier.getLegacyId(SdkConfig.appContext);
                    MatrixCursor oldCursor = new MatrixCursor(new String[]{"get_old_device_id"});
                    oldCursor.addRow(new Object[]{oldDeviceId});
                    return oldCursor;
                case 14:
                    String jsonString = HrxAnalytics.getDeviceInfoJson((SdkConfig.appContext));
                    MatrixCursor cursor = new MatrixCursor((new String[]{"get_default_properties"}));
                    cursor.addRow((new Object[]{jsonString}));
                    return cursor;
                default:
                    return null;
            }
        } catch (Throwable throwable) {
            //error
            SkyLog.logWithCause("content provider query deviceId", throwable);
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        // Only the two id paths have a MIME type. For an authority "A", code 10 gives
        // "vnd.android.cursor.dir/vnd.A.get_device_id". The default-properties path returns null
        // here.
        switch (uriMatcher.match(uri)) {
            case 10:
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + this.authority + "." + "get_device_id";
            case 13:
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + this.authority + "." + "get_old_device_id";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        // Null values are dropped. The method always returns null, so the caller cannot learn
        // whether the event was dispatched or queued.
        if (values == null) {
            return null;
        }
        StringUtils.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    if (getUriMatcher() == null) {
                        return;
                    }
                    // An unregistered path matches as -1 (NO_MATCH). The event is still queued or
                    // dispatched, but dispatchEvent has no case for -1, so nothing happens.
                    int eventType = getUriMatcher().match(uri);
                    values.put("event_type", eventType);
                    if (eventType == 1) {//初始化之后处理其他事件
                        dispatchEvent(values);
                        // Readiness comes from HrxAnalytics.initialized after init runs. If init
                        // did not finish, ready stays false and later events keep queuing.
                        ready = HrxAnalytics.initialized;
                        if (isReady(SkyEyeContentProvider.this)) {//初始化完成
                            // The queue is drained only here, when an init event arrives, so
                            // queued events wait for an init call.
                            while (!getPendingEvents(SkyEyeContentProvider.this).isEmpty()) {
                                ContentValues cv = getPendingEvents(SkyEyeContentProvider.this).poll();
                                dispatchEvent(cv);
                            }
                        }
                    } else {
                        if (isReady(SkyEyeContentProvider.this)) {//此时已经初始化完成
                            dispatchEvent(values);
                        } else {//将事件先存储在provider中
                            // Until ready, every non-init event is parked here with its event_type
                            // already set, so it can be dispatched later.
                            getPendingEvents(SkyEyeContentProvider.this).offer(values);
                        }
                    }
                } catch (Throwable throwable) {
                    SkyLog.logError(throwable);
                }
            }
        });
        return null;
    }
    /**
     * 按事件类型分发事件
     */
    private void dispatchEvent(ContentValues valuesCopy) {
        int eventType = -1;

        try {
            // The type is removed so that handlers which pass the leftover keys on as parameters
            // do not send it. If the key is missing, the unboxing throws and is logged, eventType
            // stays -1, and no handler runs.
            eventType = valuesCopy.getAsInteger("event_type");
            valuesCopy.remove("event_type");
        } catch (Throwable throwable) {
            SkyLog.logError(throwable);
        }

        switch (eventType) {
            case 12:
                handleSetLocation(valuesCopy);
                break;
            case 15:
                handleAddRealTimeEvent(valuesCopy);
                break;
            case 16:
                handleRemoveRealTimeEvent(valuesCopy);
                break;
            case 4:
                handlePageStart(valuesCopy);
                break;
            case 5:
                handlePageEnd(valuesCopy);
                break;
            case 1:
                handleInit(valuesCopy);
                break;
            case 2:
                handleResume(valuesCopy);
                break;
            case 3:
                handlePause(valuesCopy);
                break;
            case 6:
                handleEvent(valuesCopy);
                break;
            case 7:
                handleError(valuesCopy);
                break;
            case 8:
                handleSetGlobal(valuesCopy);
                break;
            case 9:
                handleRemoveGlobal(valuesCopy);
                break;
            case 11:
                handleStartLocation();
        }

    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        return 0;
    }

    /**
     * 业务逻辑实现start
     */
    private void handleInit(ContentValues values) {
        // The app id and channel come from the init insert. This call is what sets
        // HrxAnalytics.initialized, which the insert path checks next.
        String appId = values.getAsString("app_id");
        String channelId = values.getAsString("channel_id");
        HrxAnalytics.init(SdkConfig.appContext, appId, channelId);
    }

    private void handleResume(ContentValues values) {
        String pageName = values.getAsString("page_name");
        boolean fromCustom = values.getAsBoolean("is_from_interface");
        boolean isRecreateByRotation = values.getAsBoolean("is_recreate_by_rotation");
        HrxAnalytics.onResume(SdkConfig.appContext, pageName, fromCustom, isRecreateByRotation);
    }

    private void handlePause(ContentValues values) {
        String pageName = values.getAsString("page_name");
        boolean fromCustom = values.getAsBoolean("is_from_interface");
        HrxAnalytics.onPause(SdkConfig.appContext, pageName, fromCustom);
    }

    private void handlePageStart(ContentValues values) {
        String pageName = values.getAsString("page_name");
        // Removing the page name leaves only the caller's extra keys, which become the page
        // parameters.
        values.remove("page_name");
        HrxAnalytics.onPageStart(SdkConfig.appContext, pageName, this.toMap(values));
    }

    private void handlePageEnd(ContentValues values) {
        String pageName = values.getAsString("page_name");
        boolean isRecreateByRotation = values.getAsBoolean("is_recreate_by_rotation");
        // Both control keys are removed so that only the caller's own fields reach onPageEnd as
        // parameters.
        values.remove("is_recreate_by_rotation");
        values.remove("page_name");
        HrxAnalytics.onPageEnd(SdkConfig.appContext, pageName, this.toMap(values), isRecreateByRotation);
    }

    private void handleEvent(ContentValues values) {
        //其余字段作为事件参数
        String eventId = values.getAsString("event_id");
        String eventLabel = values.getAsString("event_label");
        values.remove("event_id");
        values.remove("event_label");
        HrxAnalytics.onEvent(SdkConfig.appContext, eventId, eventLabel, this.toMap(values));
    }

    private void handleError(ContentValues values) {
        String errorMessage = values.getAsString("error");
        HrxAnalytics.onError(SdkConfig.appContext, errorMessage);
    }

    private void handleSetGlobal(ContentValues values) {
        // Every remaining key is copied into the global parameters, replacing any existing value
        // for that key. event_type has already been removed by dispatchEvent, so it is not stored.
        Iterator<String> iterator = values.keySet().iterator();

        while (iterator.hasNext()) {
            String key = iterator.next();
            SdkConfig.extraParams.put(key, values.get(key));
        }
    }

    private void handleRemoveGlobal(ContentValues values) {
        String key = values.getAsString("key");
        if (SdkConfig.extraParams.containsKey(key)) {
            SdkConfig.extraParams.remove(key);
        }

    }

    private void handleStartLocation() {
    }

    private void handleSetLocation(ContentValues values) {
        double longitude = values.getAsDouble("longitude");
        double latitude = values.getAsDouble("latitude");
        // The current wall-clock time is attached here, so the location is stamped when it is
        // dispatched, not when it was inserted.
        HrxAnalytics.reportLocation(SdkConfig.appContext, longitude, latitude, System.currentTimeMillis(), 1);
    }

    /**
     * 添加实时上报事件
     */
    private void handleAddRealTimeEvent(ContentValues values) {
        // Only the single "real_time" value is read, so each insert adds one event name.
        String event = values.getAsString("real_time");
        SdkConfig.addRealTimeEvents(event);
    }

    /**
     * 移除实时上报事件
     */
    private void handleRemoveRealTimeEvent(ContentValues values) {
        String event = values.getAsString("real_time");
        SdkConfig.removeRealTimeEvents(event);
    }


    /**
     * A null input gives an empty map. Otherwise every key is copied one-to-one with its stored
     * value, keeping the ContentValues types.
     */
    private HashMap<String, Object> toMap(ContentValues values) {
        if (values == null) {
            return new HashMap(5);
        } else {
            Set<String> keys = values.keySet();
            int length = keys == null ? 0 : keys.size();
            HashMap<String, Object> map = new HashMap(length);
            Iterator<String> iterator = keys.iterator();

            while (iterator.hasNext()) {
                String k = iterator.next();
                map.put(k, values.get(k));
            }

            return map;
        }
    }

    /**
     * 业务逻辑实现end
     */

    /*
    getter and setter
     */
    static UriMatcher getUriMatcher() {
        // These static accessors let the anonymous Runnable in insert read the shared matcher and
        // this provider's queue and ready flag.
        return uriMatcher;
    }

    static void dispatchEvent(SkyEyeContentProvider provider, ContentValues valuesCopy) {
        provider.dispatchEvent(valuesCopy);
    }

    static boolean setReady(SkyEyeContentProvider provider, boolean ready) {
        // Returns the value just assigned.
        return provider.ready = ready;
    }

    static boolean isReady(SkyEyeContentProvider provider) {
        return provider.ready;
    }

    static BoundedLinkedList<ContentValues> getPendingEvents(SkyEyeContentProvider provider) {
        return provider.pendingEvents;
    }
}
