package com.pingan.pad.skyeye.data.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * Singleton reached only through getInstance; it carries the shared URI set, resolver and flags
 * used by every tracking call.
 */
public final class ActivityTracker implements SkyEyeApi {

    /**
     * Stored by init and read later by the init Runnable, so init must assign it before
     * sendInitEvent runs.
     */
    private String appId;

    private String channelId;

    /**
     * Taken from the application context in initUris and shared by all inserts and queries; it
     * stays null until initUris finishes without error.
     */
    private ContentResolver resolver;

    /**
     * This and the other Uri fields below are all built once in initUris from the same provider
     * authority, each ending in its own path segment; all of them are null until that succeeds.
     */
    private Uri deviceIdUri;

    private Uri initUri;

    private Uri resumeUri;

    private Uri pauseUri;

    private Uri pageStartUri;

    private Uri pageEndUri;

    private Uri eventUri;

    /**
     * Written only by setCrashReportEnabled and read by autoTrackPageStart and autoTrackPageEnd,
     * so it is what switches automatic page start and end records on or off.
     */
    private boolean pageTrackEnabled;

    private Uri startLocationUri;

    private Uri setLocationUri;

    private Uri setGlobalUri;

    private Uri removeGlobalUri;

    private Uri errorUri;

    private Uri oldDeviceIdUri;

    private Uri defaultPropertiesUri;

    private Uri addRealTimeEventUri;

    private Uri removeRealTimeEventUri;

    /**
     * Kept so the same listener object stays referenced after it is registered with the
     * Application.
     */
    private ActivityLifecycleListener lifecycleCallback;

    /**
     * Stops a second registration when init is called again; it is set on both the callback path
     * and the proxy path.
     */
    private boolean lifecycleRegistered = false;

    /**
     * Bound to the main looper, so the delayed crash-count restore posted by init runs on the main
     * thread whatever thread called init.
     */
    private final Handler handler;

    int counter = 0;

    /**
     * Private so the only instance is the one the holder creates.
     */
    private ActivityTracker() {
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Holder idiom: the JVM creates INSTANCE lazily, once, on first access to this class, which
     * makes getInstance thread-safe without locking.
     */
    static class InstanceHolder {
        public static final ActivityTracker INSTANCE = new ActivityTracker();
    }

    public static ActivityTracker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Volatile because initUris sets it on whichever thread calls it, while the Runnables and
     * context-free setters read it elsewhere.
     */
    private volatile boolean initialized = false;

    /**
     * Set when the init insert throws and cleared when one goes through; retryInit checks it
     * before each Context-taking tracking call and sends init again.
     */
    private volatile boolean initFailed = false;

    /**
     * Does nothing beyond a warning for a null context; every other failure is caught and logged,
     * so init never throws to the host app.
     */
    @Override
    public void init(Context context, String appId, String channelId) {
        if (context == null) {
            logWarning("Context must not be null, PAD SDK init failed!");
            return;
        }

        try {
            // The application context is captured so the crash listener and delayed Runnables
            // never hold on to an Activity passed in by the caller.
            final Context applicationContext = context.getApplicationContext();
            initUris(applicationContext);

            this.appId = appId;
            this.channelId = channelId;

            // The listener reports the throwable through reportError only while
            // SdkConfig.sdkInitialized is true, which setLogEnabled controls, and then always
            // records an app crash.
            CrashReporter.getInstance().setListener(new CrashReporter.CrashListener() {

                @Override
                public void onCrash(Throwable error) {
                    if (SdkConfig.sdkInitialized) {
                        reportError(applicationContext, error);
                    }

                    AppLifecycleReporter.reportAppCrash(applicationContext);
                }
            });

            // Guard against a provider start that keeps crashing the process. The stored count is
            // raised before startProvider and put back after 5 seconds. If the process dies inside
            // that window the raised value stays, so with a count of 4 a fifth quick crash leaves
            // 5 and later launches skip startProvider.
            final int crashCount = PrefStore.getCrashCount(applicationContext);

            // The counter is bumped before starting the provider and restored after 5 seconds
            if (crashCount < 5) {
                PrefStore.recordCrash(applicationContext, crashCount + 1);
                CrawlerProvider.getProvider().startProvider(applicationContext, this.appId);
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        PrefStore.recordCrash(applicationContext, crashCount);
                    }
                }, 5000L);
            }

            // Lifecycle registration comes before the init record so later page callbacks find the
            // listener in place; sendInitEvent is last because it only queues work.
            registerLifecycleCallbacks(applicationContext);
            ModuleLoader.loadPointModule();
            sendInitEvent(applicationContext);
        } catch (Throwable t) {
            logError(t);
        }
    }

    /**
     * Idempotent: once `initialized` is true it returns at once, so tracking calls may invoke it
     * freely. If any step throws, `initialized` stays false and the next call tries again from the
     * start.
     */
    private void initUris(Context context) {
        if (initialized || context == null) {
            return;
        }

        try {
            String contentProviderAuthority = HrxConstants.getContentProviderAuthority(context);
            deviceIdUri =
                    Uri.parse("content://" + contentProviderAuthority + "/" + "get_device_id");
            initUri =
                    Uri.parse("content://" + contentProviderAuthority + "/" + "init");
            resumeUri =
                    Uri.parse("content://" + contentProviderAuthority + "/" + "on_resume");
            pauseUri =
                    Uri.parse("content://" + contentProviderAuthority + "/" + "on_pause");
            pageStartUri =
                    Uri.parse("content://" + contentProviderAuthority + "/" + "on_page_start");
            pageEndUri =
                    Uri.parse("content://" + contentProviderAuthority + "/" + "on_page_end");
            eventUri =
                    Uri.parse("content://" + contentProviderAuthority + "/" + "on_event");
            errorUri =
                    Uri.parse("content://" + contentProviderAuthority + "/" + "on_error");
            setGlobalUri =
                    Uri.parse("content://" + contentProviderAuthority + "/" + "set_global");
            removeGlobalUri =
                    Uri.parse("content://" + contentProviderAuthority + "/" + "remove_global");
            startLocationUri =
                    Uri.parse("content://" + contentProviderAuthority + "/" + "start_location");
            setLocationUri =
                    Uri.parse("content://" + contentProviderAuthority + "/" + "set_location");
            oldDeviceIdUri = Uri.parse("content://" + contentProviderAuthority + "/"
                    + "get_old_device_id");
            defaultPropertiesUri =
                    Uri.parse("content://" + contentProviderAuthority + "/"
                            + "get_default_properties");
            addRealTimeEventUri =
                    Uri.parse("content://" + contentProviderAuthority + "/"
                            + "add_real_time_event");
            removeRealTimeEventUri =
                    Uri.parse("content://" + contentProviderAuthority + "/"
                            + "remove_real_time_event");
            // The resolver and the flag are set last, so `initialized` becomes true only after
            // every URI above was built.
            resolver = context.getContentResolver();
            initialized = true;
        } catch (Throwable t) {
            logError(t);
        }
    }

    /**
     * Sends app_id and channel_id to the init endpoint. Both are read when the Runnable runs, not
     * when it is queued, so they reflect the latest init call.
     */
    private void sendInitEvent(final Context context) {
        StringUtils.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // Repeated here because this Runnable is also queued from retryInit, which can
                    // run before the URIs exist.
                    initUris(context);

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("app_id", appId);
                    contentValues.put("channel_id", channelId);
                    resolver.insert(initUri, contentValues);
                    initFailed = false;
                } catch (Throwable t) {
                    // Marks init for retry; retryInit will queue this method again on the next
                    // tracking call that has a Context.
                    initFailed = true;
                    logError(t);
                }
            }
        });
    }

    /**
     * Synchronous query that returns the first row's get_device_id column. It returns null for a
     * null context, an empty or null cursor, or any exception, including a missing column or a
     * resolver left null.
     */
    @Override
    public String getDeviceId(Context context) {
        if (context == null) {
            logWarning("Context can not be null!");
            return null;
        }

        initUris(context);

        Cursor cursor = null;
        try {
            cursor = resolver.query(deviceIdUri, null, null, null, null);
            // A cursor with zero rows returns null before moveToFirst, so there is no read past
            // the end.
            if (cursor == null || cursor.getCount() <= 0) {
                return null;
            }

            int column = cursor.getColumnIndex("get_device_id");
            cursor.moveToFirst();

            return cursor.getString(column);
        } catch (Throwable t) {
            logErrorWithTag("query deviceId", t);
            return null;
        } finally {
            // Closed on every path, including the early null return and the catch.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same flow as getDeviceId, against the get_old_device_id endpoint and column; failures are
     * logged without a tag.
     */
    @Override
    public String getOldDeviceId(Context context) {
        if (context == null) {
            logWarning("Context can not be null!");
            return null;
        }

        initUris(context);

        Cursor cursor = null;
        try {
            cursor = resolver.query(oldDeviceIdUri, null, null, null, null);
            if (cursor == null || cursor.getCount() <= 0) {
                return null;
            }

            int column = cursor.getColumnIndex("get_old_device_id");
            cursor.moveToFirst();

            return cursor.getString(column);
        } catch (Throwable t) {
            logError(t);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Passes null app and channel ids, so the resume record carries only page data.
     */
    void onPageResume(Activity context, String pageName, boolean isFromInterface) {
        insertResume(context, /* appId */null, /* channelId */null, pageName, isFromInterface);
    }

    /**
     * Builds the resume record on the caller's thread and inserts it from the queued Runnable. An
     * empty pageName falls back to the Activity's local class name.
     */
    private void insertResume(Activity context, final String appId, final String channelId, String pageName,
            final boolean isFromInterface) {
        if (context == null) {
            logWarning("Context can not be null!");
            return;
        }

        final Context applicationContext = context.getApplicationContext();

        // Resends init first if the earlier attempt failed, so it is queued ahead of this resume
        // record.
        retryInit(applicationContext);

        final String resolvedPageName = StringUtils.isEmpty(pageName) ? context.getLocalClassName() : pageName;

        // True when the orientation bit is among the Activity's changing configurations, as
        // happens when a rotation recreates it; any other set of bits gives false.
        final boolean isRecreated =
                (context.getChangingConfigurations() & ActivityInfo.CONFIG_ORIENTATION) == ActivityInfo.CONFIG_ORIENTATION;

        // All values are captured into finals here, so the Runnable does not touch the Activity
        // when it runs.
        StringUtils.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    initUris(applicationContext);

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("page_name", resolvedPageName);
                    contentValues.put("app_id", appId);
                    contentValues.put("channel_id", channelId);
                    contentValues.put("is_from_interface", isFromInterface);
                    contentValues.put("is_recreate_by_rotation", isRecreated);
                    resolver.insert(resumeUri, contentValues);
                } catch (Throwable t) {
                    logError(t);
                }
            }
        });
    }

    /**
     * Mirror of insertResume for the pause endpoint; it sends only the page name and the interface
     * flag, with no ids and no rotation flag.
     */
    public void onPagePause(Activity context, String pageName, final boolean isFromInterface) {
        if (context == null) {
            logWarning("Context can not be null!");
            return;
        }

        final Context applicationContext = context.getApplicationContext();

        retryInit(applicationContext);

        final String resolvedPageName = StringUtils.isEmpty(pageName) ? context.getLocalClassName() : pageName;

        StringUtils.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    initUris(applicationContext);

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("page_name", resolvedPageName);
                    contentValues.put("is_from_interface", isFromInterface);
                    resolver.insert(pauseUri, contentValues);
                } catch (Throwable t) {
                    logError(t);
                }
            }
        });
    }

    /**
     * Routes through trackEvent with no extra params, so the record goes to the page-start
     * endpoint.
     */
    public void trackPageStart(Context context, String pageName) {
        trackEvent(context, pageName, (Map<String, Object>) null);
    }

    /**
     * Inserts into the page-start endpoint. The record is the converted params plus page_name, and
     * page_name overwrites a param with the same key. The class-name fallback applies only when
     * the context is an Activity; otherwise a null or empty name is sent as given.
     */
    @Override
    public void trackEvent(Context context, String pageName, final Map<String, Object> params) {
        if (context == null) {
            logWarning("Context can not be null!");
            return;
        }

        final Context applicationContext = context.getApplicationContext();

        retryInit(applicationContext);

        String resolvedPageName = pageName;
        // Reads the name on the caller's thread, so the Activity is not needed inside the
        // Runnable.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (resolvedPageName == null || resolvedPageName.isEmpty()) {
                resolvedPageName = activity.getLocalClassName();
            }
        }

        final String finalPageName = resolvedPageName;
        StringUtils.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    initUris(applicationContext);

                    ContentValues contentValues = toContentValues(params);
                    contentValues.put("page_name", finalPageName);
                    resolver.insert(pageStartUri, contentValues);
                } catch (Throwable t) {
                    logError(t);
                }
            }
        });
    }

    /**
     * Routes through trackCustomEvent with no params, so the record goes to the page-end endpoint.
     */
    public void trackPageEnd(Context context, String pageName) {
        trackCustomEvent(context, pageName, null);
    }

    /**
     * Inserts into the page-end endpoint with page_name and is_recreate_by_rotation. The rotation
     * flag stays false unless the context is an Activity.
     */
    @Override
    public void trackCustomEvent(Context context, String pageName, final Map<String, Object> params) {
        if (context == null) {
            logWarning("Context can not be null!");
            return;
        }

        final Context applicationContext = context.getApplicationContext();

        retryInit(applicationContext);

        String resolvedPageName = pageName;
        boolean isRecreated = false;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (resolvedPageName == null || resolvedPageName.isEmpty()) {
                resolvedPageName = activity.getLocalClassName();
            }
            // Same orientation-bit test as insertResume; for example, a rotation-driven recreate
            // gives true here.
            isRecreated =
                    (activity.getChangingConfigurations() & ActivityInfo.CONFIG_ORIENTATION) == ActivityInfo.CONFIG_ORIENTATION;
        }

        final String finalPageName = resolvedPageName;
        final boolean finalIsRecreated = isRecreated;
        StringUtils.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    initUris(applicationContext);

                    ContentValues contentValues = toContentValues(params);
                    contentValues.put("page_name", finalPageName);
                    contentValues.put("is_recreate_by_rotation", finalIsRecreated);
                    resolver.insert(pageEndUri, contentValues);
                } catch (Throwable t) {
                    logError(t);
                }
            }
        });
    }

    /**
     * Inserts the params with event_id and event_label, then passes the same three values to
     * ModuleLoader.triggerPoint. triggerPoint is skipped if the insert throws.
     */
    @Override
    public void trackEventWithLabel(Context context, final String eventId, final String eventLabel,
                                    final Map<String, Object> params) {
        if (context == null) {
            logWarning("Context can not be null!");
            return;
        }

        final Context applicationContext = context.getApplicationContext();

        retryInit(applicationContext);

        StringUtils.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    initUris(applicationContext);

                    ContentValues contentValues = toContentValues(params);
                    contentValues.put("event_id", eventId);
                    contentValues.put("event_label", eventLabel);
                    resolver.insert(eventUri, contentValues);
                    // Given the caller's original map, not the ContentValues copy, so it also sees
                    // value types that toContentValues drops.
                    ModuleLoader.triggerPoint(eventId, eventLabel, params);
                } catch (Throwable t) {
                    logError(t);
                }
            }
        });
    }

    /**
     * There is no Context here to build URIs from, so the location is dropped unless init already
     * set up the URIs.
     */
    @Override
    public void setLocation(final double longitude, final double latitude) {
        StringUtils.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    if (!initialized) {
                        return;
                    }

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("longitude", longitude);
                    contentValues.put("latitude", latitude);
                    resolver.insert(setLocationUri, contentValues);
                } catch (Throwable t) {
                    logError(t);
                }
            }
        });
    }

    /**
     * Rejects an empty name or a null value up front. Otherwise it sends a single name/value pair
     * through toContentValues, so a value of an unsupported type becomes an empty insert.
     */
    @Override
    public void setGlobalProperty(final String name, final Object value) {
        if (StringUtils.isEmpty(name) || value == null) {
            logWarning("Params must not be null!");
            return;
        }

        StringUtils.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    if (!initialized) {
                        return;
                    }

                    Map<String, Object> objectMap = new HashMap<String, Object>(1);
                    objectMap.put(name, value);
                    ContentValues values = toContentValues(objectMap);
                    resolver.insert(setGlobalUri, values);
                } catch (Throwable t) {
                    logError(t);
                }
            }
        });
    }

    /**
     * Sends the property name under the key "key" to the remove-global endpoint; it is dropped if
     * the URIs are not built yet.
     */
    @Override
    public void removeGlobalProperty(final String name) {
        if (StringUtils.isEmpty(name)) {
            logWarning("Params must not be null!");
            return;
        }

        StringUtils.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    if (!initialized) {
                        return;
                    }

                    ContentValues values = new ContentValues();
                    values.put("key", name);
                    resolver.insert(removeGlobalUri, values);
                } catch (Throwable t) {
                    logError(t);
                }
            }
        });
    }

    /**
     * Sets SdkConfig.sdkInitialized, the flag the init crash listener checks before calling
     * reportError.
     */
    @Override
    public void setLogEnabled(boolean enabled) {
        try {
            SdkConfig.sdkInitialized = enabled;
        } catch (Throwable t) {
            logError(t);
        }
    }

    /**
     * Sets SdkConfig.crashEnabled and nothing else in this class.
     */
    @Override
    public void setAutoTrackEnabled(boolean enabled) {
        SdkConfig.crashEnabled = enabled;
    }

    /**
     * Sets pageTrackEnabled, which gates the automatic page start and end records sent from the
     * lifecycle hooks.
     */
    @Override
    public void setCrashReportEnabled(boolean enabled) {
        pageTrackEnabled = enabled;
    }

    /**
     * Formats the throwable with CrashReporter.buildErrorMessage inside the Runnable and inserts
     * the text under "error". The crash listener calls it with the application context.
     */
    @Override
    public void reportError(Context context, final Throwable throwable) {
        if (context == null) {
            logWarning("context is null.");
            return;
        }

        final Context applicationContext = context.getApplicationContext();

        retryInit(applicationContext);

        StringUtils.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    initUris(applicationContext);

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("error", CrashReporter.getInstance().buildErrorMessage(throwable));
                    resolver.insert(errorUri, contentValues);
                } catch (Throwable t) {
                    logError(t);
                }
            }
        });
    }

    /**
     * Copies only values whose type ContentValues supports directly. Nulls and any other type are
     * skipped without notice, so {"a": 1, "b": 'c'} yields only a=1. A null or empty map gives an
     * empty, still non-null ContentValues.
     */
    private ContentValues toContentValues(Map<String, Object> params) {
        if (params == null || params.size() == 0) {
            return new ContentValues();
        }

        ContentValues contentValues = new ContentValues();
        Set<String> keys = params.keySet();
        for (String key : keys) {
            Object value = params.get(key);
            // Checks run in order, but each type matches only one branch, so the order does not
            // change the result.
            if (value instanceof String) {
                contentValues.put(key, (String) value);
            } else if (value instanceof Long) {
                contentValues.put(key, (Long) value);
            } else if (value instanceof Integer) {
                contentValues.put(key, (Integer) value);
            } else if (value instanceof Float) {
                contentValues.put(key, (Float) value);
            } else if (value instanceof Double) {
                contentValues.put(key, (Double) value);
            } else if (value instanceof Boolean) {
                contentValues.put(key, (Boolean) value);
            } else if (value instanceof Short) {
                contentValues.put(key, (Short) value);
            } else if (value instanceof Byte) {
                contentValues.put(key, (Byte) value);
            } else if (value instanceof byte[]) {
                contentValues.put(key, (byte[]) value);
            }
        }

        return contentValues;
    }

    /**
     * Two strategies. From API 14 it uses Application lifecycle callbacks. Below that it swaps the
     * ActivityManagerNative "gDefault" object for an IActivityManager invocation proxy through
     * StringUtils.installInvocationProxy. Errors on either path are logged and leave
     * lifecycleRegistered false.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void registerLifecycleCallbacks(final Context context) {
        if (StringUtils.isApiLevelAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            try {
                Application applicationContext = null;

                // A context that is neither an Activity nor an Application leaves this null, and
                // nothing is registered.
                if (context instanceof Activity) {
                    applicationContext = ((Activity) context).getApplication();
                } else if (context instanceof Application) {
                    applicationContext = (Application) context;
                }

                // The registered check keeps the same Application from getting a second listener
                // when init runs more than once.
                if (applicationContext != null && !lifecycleRegistered) {
                    lifecycleCallback = new ActivityLifecycleListener();
                    applicationContext.registerActivityLifecycleCallbacks(lifecycleCallback);
                    lifecycleRegistered = true;
                }
            } catch (Throwable t) {
                logErrorWithTag("registerActivityLifecycleListener ", t);
            }
        } else {
            // Older platforms: proxy IActivityManager to observe activity transitions
            InvocationListener invocationListener = new InvocationListener() {

                // Fires for every proxied call. Only calls named activityPaused or activityIdle,
                // matched without regard to case, lead to tracking, and only when the captured
                // context is an Activity.
                @Override
                public void onInvoke(Object proxy, Method method, Object[] args) {
                    String methodName = method.getName();
                    if (context instanceof Activity) {
                        String className = ((Activity) context).getLocalClassName();

                        if ("activityIdle".equalsIgnoreCase(methodName)) {
                            onPageResume((Activity) context, className, false);
                            autoTrackPageStart(context, className);
                        } else if ("activityPaused".equalsIgnoreCase(methodName)) {
                            onPagePause((Activity) context, className, false);
                            autoTrackPageEnd(context, className);
                        }

                    }
                }

                @Override
                public void onInvokeResult(Object proxy, Method method, Object[] args, Object result) {
                }
            };
            try {
                // Installing the proxy uses reflection on platform classes; any missing class or
                // field throws into the catch below.
                StringUtils.installInvocationProxy(Class.forName("android.app.ActivityManagerNative"),
                        invocationListener, "gDefault", "android.app.IActivityManager");
                lifecycleRegistered = true;
            } catch (Throwable t) {
                logErrorWithTag("registerActivityLifecycleListener ", t);
            }
        }
    }

    /**
     * Automatic page-start record, sent only while setCrashReportEnabled(true) has set
     * pageTrackEnabled.
     */
    protected void autoTrackPageStart(Context context, String pageName) {
        if (pageTrackEnabled) {
            trackPageStart(context, pageName);
        }
    }

    /**
     * Automatic page-end record, gated by the same pageTrackEnabled flag as autoTrackPageStart.
     */
    protected void autoTrackPageEnd(Context context, String pageName) {
        if (pageTrackEnabled) {
            trackPageEnd(context, pageName);
        }
    }

    /**
     * Called at the start of every Context-taking tracking method. Because the init Runnable is
     * queued first, init is retried ahead of the record that triggered it.
     */
    private void retryInit(final Context context) {
        if (initFailed) {
            sendInitEvent(context.getApplicationContext());
        }
    }

    /**
     * Adds "$type$"="set" to the caller's own map, so the caller sees that entry afterwards. It
     * then sends the map as a labelled event with label "set"; a null map sends nothing.
     */
    @Override
    public void trackAppStart(Context context, Map<String, Object> params) {
        if (params == null) {
            return;
        }
        
        params.put("$type$", "set");
        trackEventWithLabel(context, "$BindEvent$USERPROFILE$UPDATE", "set",
                params);
    }

    @Override
    public void trackAppEnd(Context context, Map<String, Object> params) {
        if (params == null) {
            return;
        }
        
        // Same as trackAppStart, but with type and label "setOnce"; the caller's map is modified
        // here too.
        params.put("$type$", "setOnce");
        trackEventWithLabel(context, "$BindEvent$USERPROFILE$UPDATE",
                "setOnce", params);
    }

    /**
     * Builds a fresh two-entry map, "$type$"="set" plus the given property, and sends it with
     * label "set"; an empty property name sends nothing.
     */
    @Override
    public void setContextProperty(Context context, String property, Object value) {
        if (StringUtils.isEmpty(property)) {
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("$type$", "set");
        params.put(property, value);
        trackEventWithLabel(context, "$BindEvent$USERPROFILE$UPDATE", "set",
                params);
    }

    /**
     * Like setContextProperty but with "setOnce", so the type key and label differ while the event
     * id stays the same.
     */
    @Override
    public void setSuperProperty(Context context, String property, Object value) {
        if (StringUtils.isEmpty(property)) {
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("$type$", "setOnce");
        params.put(property, value);
        trackEventWithLabel(context, "$BindEvent$USERPROFILE$UPDATE",
                "setOnce", params);
    }

    /**
     * Sends a "delete" update: the property is sent with an empty string as its value, and the
     * "$type$" key and label are both "delete".
     */
    @Override
    public void trackPageView(Context context, String property) {
        if (StringUtils.isEmpty(property)) {
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("$type$", "delete");
        params.put(property, "");
        trackEventWithLabel(context, "$BindEvent$USERPROFILE$UPDATE", "delete",
                params);
    }

    /**
     * Warnings and errors all go through logErrorWithTag to recordError; a warning passes a null
     * throwable.
     */
    public void logWarning(String tagContent) {
        logErrorWithTag(tagContent, null);
    }

    public void logError(Throwable throwable) {
        logErrorWithTag("error", throwable);
    }

    public void logErrorWithTag(String tagContent, Throwable throwable) {
        recordError(tagContent, throwable);
    }

    private void recordError(String tagContent, Throwable throwable) {
    }

    /**
     * Same query pattern as getDeviceId, against the get_default_properties endpoint and column;
     * it returns null on any failure or when there are no rows.
     */
    @Override
    public String getDefaultProperties(Context context) {
        if (context == null) {
            logWarning("Context can not be null!");
            return null;
        }

        initUris(context);

        Cursor cursor = null;
        try {
            cursor = resolver.query(defaultPropertiesUri, null, null, null, null);
            if (cursor == null || cursor.getCount() <= 0) {
                return null;
            }

            int column = cursor.getColumnIndex("get_default_properties");
            cursor.moveToFirst();

            return cursor.getString(column);
        } catch (Throwable t) {
            logError(t);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Serializes the id list as a JSON array string under "real_time", for example ["a","b"]. It
     * is dropped if called before init has built the URIs, and a null or empty list is rejected at
     * once.
     */
    @Override
    public void addRealTimeEvents(final List<String> eventIds) {
        if (eventIds == null || eventIds.isEmpty()) {
            logWarning("eventIds must not be null!");
            return;
        }

        StringUtils.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    if (!initialized) {
                        return;
                    }

                    // The list is read when the Runnable runs, so changes the caller makes after
                    // this call may appear in the JSON.
                    JSONArray jsonArray = new JSONArray(eventIds);
                    Map<String, Object> olds = new HashMap<String, Object>(1);
                    olds.put("real_time", jsonArray.toString());
                    ContentValues values = toContentValues(olds);
                    resolver.insert(addRealTimeEventUri, values);
                } catch (Throwable t) {
                    logError(t);
                }
            }
        });
    }

    /**
     * Same encoding as addRealTimeEvents, sent to the remove endpoint; the provider tells add and
     * remove apart only by the URI.
     */
    @Override
    public void removeRealTimeEvents(final List<String> eventIds) {
        if (eventIds == null || eventIds.isEmpty()) {
            logWarning("eventIds must not be null!");
            return;
        }

        StringUtils.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    if (!initialized) {
                        return;
                    }

                    JSONArray jsonArray = new JSONArray(eventIds);
                    Map<String, Object> olds = new HashMap<String, Object>(1);
                    olds.put("real_time", jsonArray.toString());
                    ContentValues values = toContentValues(olds);
                    resolver.insert(removeRealTimeEventUri, values);
                } catch (Throwable t) {
                    logError(t);
                }
            }
        });
    }
}
