/*
 * Turns analytics calls (app start, page resume and pause, page start and end, custom events,
 * errors, locations) into EventMessage objects whose params carry an apiType code, and posts each
 * as message 102 to ProcessingHandler's handler. init must succeed before events carry
 * configuration, so every entry point that takes a context calls it when initialized is false. A
 * dedicated HandlerThread runs pauseHandler: onPause posts delayed messages that may end the
 * session, and onResume cancels them, so returning within the delay keeps the session alive.
 * Static flags (paused, initialized, resumeFromBackground, skipNextPageStart) are shared between
 * these paths.
 */
package com.pingan.pad.skyeye.data.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class HrxAnalytics {

    /**
     * Holds one analytics call for the processing handler; params always gets apiType and
     * occurTime, plus call-specific keys such as pageName, map, event_id, throwable or sessionEnd.
     */
    static class EventMessage {
        HashMap<String, Object> params = new HashMap<String, Object>();
        EventMessage() { }
    }

    /**
     * Sends the location as the fixed event id with name $BindEvent through onEvent, only while
     * paused is false. Because onEvent skips location extraction for this id, the call does not
     * come back here.
     */
    public static void reportLocation(Context context,double lng,double lat, long acttime, int locType) {
        SkyLog.logQuiet("Location type: " + locType);
        if (!paused) {
            String eventId = "$BindEvent$Location$LBS";
            String eventName = "$BindEvent";
            Map<String, Object> maps = new HashMap<String, Object>(4);
            maps.put("longitude", lng);
            maps.put("latitude", lat);
            maps.put("actiontime", acttime);
            maps.put("isBackground", SdkConfig.isBackground);
            maps.put("type", locType);
            onEvent(context, eventId, eventName, maps);
        }
    }

    /**
     * Values are read at call time, so appkey, userid and partnerid reflect whatever
     * SdkConfig.init last stored; the result is the JSON text of one flat object.
     */
    public static String getDeviceInfoJson(Context context) {
        final JSONObject hrxDeviceInfo = new JSONObject();
        try {
            hrxDeviceInfo.put("appkey", SdkConfig.appKey);
            hrxDeviceInfo.put("userid", SdkConfig.userId);
            hrxDeviceInfo.put("usertype", SdkConfig.userType);
            hrxDeviceInfo.put("deviceid", DeviceIdentifier.getDeviceCookieId(context));
            hrxDeviceInfo.put("partnerid", SdkConfig.channelId);
            hrxDeviceInfo.put("productversion", "Android+SkyEyeHRX+V1.6.2.7");
            hrxDeviceInfo.put("appVersionName", PackageInfoCache.getInstance().getVersionName(context));
            hrxDeviceInfo.put("country", SystemInfo.getCountry());
            hrxDeviceInfo.put("network", NetworkTypeInfo.getNetworkType(context));
            hrxDeviceInfo.put("isp", NetworkTypeInfo.getNetworkOperatorName(context));
            hrxDeviceInfo.put("Ispcode", NetworkTypeInfo.getNetworkOperator(context));
            hrxDeviceInfo.put("devicemanufacturer", SystemInfo.getManufacturer());
            hrxDeviceInfo.put("devicemodel", SystemInfo.getModelName());
            hrxDeviceInfo.put("osversion", SystemInfo.getAndroidVersion());
            hrxDeviceInfo.put("os_name", "Android");
            hrxDeviceInfo.put("pixel", SystemInfo.getScreenResolution(context));
            hrxDeviceInfo.put("language", SystemInfo.getLanguage());
        } catch (JSONException ignored) {
            // will not be thrown
        }
        return hrxDeviceInfo.toString();
    }

    /**
     * Starts true; onResume clears it and the MSG_BACKGROUND handler sets it again, and
     * reportLocation records nothing while it is true.
     */
    volatile static boolean paused = true;
    volatile static boolean initialized = false;//init工作是否已完成
    volatile static boolean pageEventSent = false;//自动采集的event是否已发送
    /**
     * Set by the MSG_BACKGROUND handler and copied into every $-prefixed event as
     * $resume_from_background.
     */
    static boolean resumeFromBackground = false;
    /**
     * Armed by onResume or onPageEnd when asked to skip; the next onPageStart clears it and
     * returns without sending.
     */
    private static boolean skipNextPageStart = false;

    /**
     * Static initializers run in textual order, so this thread is started before the later block
     * calls getLooper, which waits until the looper exists.
     */
    private final static HandlerThread pauseThread = new HandlerThread("SkyEyeHRXPauseEventThread");
    static {
        pauseThread.start();
    }

    static Handler getHandler() {
        return pauseHandler;
    }

    static void onAppBackground() {
        endSessionIfQuitting();
    }

    private static Handler pauseHandler = null ;
    static {
        // Runs on pauseThread. MSG_BACKGROUND fires 1000 ms after onPause and asks DataSubmitter
        // to submit; MSG_SESSION_END fires after SdkConfig.pauseDelay (30000 ms by default) and may
        // end the session; MSG_HEARTBEAT stores the current time and re-posts itself every 2000 ms
        // until cancelPendingMessages removes it.
        pauseHandler =  new Handler(pauseThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case  MSG_BACKGROUND:
                        paused = true;
                        resumeFromBackground = true;
                        SkyLog.logQuiet("pauseHandler -> submitWithSyncLock ");
                        DataSubmitter.getInstance().scheduleNext(true);
                        break;
                    case MSG_SESSION_END:
                        SkyLog.logQuiet("pauseHandler -> PAGE_END ");
                        onAppBackground();
                        break;
                    case MSG_HEARTBEAT:
                        PrefStore.setHeartbeatTime(System.currentTimeMillis());
                        HrxAnalytics.getHandler().sendEmptyMessageDelayed(MSG_HEARTBEAT, 2000);
                        break;
                }
            }
        };
    }

    /**
     * Runs once: initialized is set before the work so repeated calls return early, and every
     * failure path resets it so a later entry point retries.
     */
    static void init(Context context, String skyEyeAppID, String channel) {
        if (initialized)
            return ;

        initialized = true;

        if (context == null) {
            SkyLog.logInfo("Init failed Context is null");
            initialized = false;
            return;
        }

        // The application context is stored before SdkConfig.init runs, because that method builds
        // mainHandler from appContext's main looper.
        SdkConfig.appContext = context.getApplicationContext();

        StringUtils.logTag = "SkyEyeHRXLog";

        String emitterId = PrefStore.getSessionId();
        // The fixed marker is written to PrefStore only when the stored value is null or does not
        // already contain it.
        String sessionMarker = ">?\u0012";
        if (null == emitterId || !emitterId.contains(sessionMarker)) {
            PrefStore.setSessionId(sessionMarker);
        }

        // The runnable only fetches the device id and logs it.
        StringUtils.execute(new Runnable() {
            @Override
            public void run() {
                String deviceId = DeviceIdentifier.getDeviceCookieId(context);

                SkyLog.logInfo("DeviceId: " + deviceId);

            }
        });

        // 1.检查必要信息
        String appKey = null, appChannel = null;
        try {
            // Key order: manifest meta-data, else the argument. Channel order: ChannelConfig.json
            // asset, then meta-data, then the argument, then "Default". Example: argument "A",
            // meta-data "B", no asset gives "B".
            appKey = skyEyeAppID;
            appChannel = channel;
            Bundle metaData = context.getPackageManager()//
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            //优先级：manifest > init参数；渠道另以 ChannelConfig.json 为最高
            String metaAppKey = getMetaDataValue(metaData, HrxConstants.appIdMetaKey);
            String metaChannel = getMetaDataValue(metaData, HrxConstants.channelIdMetaKey);

            if (!StringUtils.isEmpty(metaAppKey))
                appKey = metaAppKey;

            if (!StringUtils.isEmpty(metaChannel))
                appChannel = metaChannel;

            String assetChannel = StringUtils.readAssetText(context, "ChannelConfig.json");
            if (!StringUtils.isEmpty(assetChannel))
                appChannel = assetChannel;

            // if channelId has not been defined

            if(StringUtils.isEmpty(appChannel))
                appChannel = "Default";

            // A missing key after all sources aborts with initialized false, so the next onEvent,
            // onResume or page call tries init again.
            if (StringUtils.isEmpty(appKey)) {
                initialized = false;
                SkyLog.logMessage("[SDKInit] AppId is null");
                return;
            }

            if (!StringUtils.hasPermission(context, android.Manifest.permission.INTERNET)) {
                initialized = false;
                SkyLog.logMessage("[SDKInit] Permission \"android.permission.INTERNET\" is needed.");
                return;
            }

            SdkConfig.init(appKey,appChannel);

        }catch (Throwable e){
            initialized = false;
            SkyLog.logWithCause("[SDKInit] Failed to initialize!", e);
            return;
        }

        // Runs only after SdkConfig.init: modules load, the first timestamp is checked, the
        // app-start message is queued, and the install report is sent once, with the PrefStore
        // flag marked before reporting.
        try{
            ModuleLoader.initModules();

            checkFirstDay();

            onAppStart(0);

            SkyLog.logInfo("Analytics SDK Initializing...\n\t" + //
                    "SDK_VERSION is: Android+SkyEyeHRX+V1.6.2.7\n\t" + //
                    "App ID is: " + SdkConfig.appKey + "\n\t" + //
                    "App Channel is: " + SdkConfig.channelId);

            isFirstDay = PrefStore.isInstallDateToday();

            if (!PrefStore.isAppInstallUploaded()) {
                PrefStore.markAppInstallUploaded();
                AppLifecycleReporter.reportAppInstall(context);
            }
        }catch (Throwable e){
            initialized = false;
            SkyLog.logWithCause("[SDKInit] Failed to initialize!", e);
        }
    }

    /**
     * 按指定事件id上报事件，属性可选一个或多个
     */
    public static void onEvent(Context context, String eventId, String eventLabel, Map<String, Object> params) {
        // Empty ids and null contexts are dropped with a log; init is attempted otherwise, but the
        // event is still queued if init fails.
        if (TextUtils.isEmpty(eventId)) {
            SkyLog.logMessage("\u57cb\u70b9 eventId=\"\"\u6216eventId=null\uff0conEvent\u4e8b\u4ef6\u57cb\u70b9\u65e0\u6548");
            return;
        }

        if (context == null) {
            SkyLog.logMessage("onEvent failed Context is null");
            return;
        }

        if (!initialized) {
            init(context, null, null);
        }

        // A null map is replaced so addDefaultParams has somewhere to write; a caller's own map is
        // changed in place and keeps the $ keys.
        if (params == null) {
            params = new HashMap<String, Object>();
        }

        try {
            addDefaultParams(eventId, params);

            SkyLog.logInfo("onEvent being called! eventId: " + eventId + ", eventLabel: " + eventLabel
                    + ", eventMap: " + (params == null ? "null" : "mapSize: " + params.size()));

            EventMessage message = new EventMessage();
            message.params.put("apiType", 4);
            // Id and label pass through StringUtils.encodeString, occurTime is stored as a string,
            // and the whole params map travels as "map".
            message.params.put("event_id", StringUtils.encodeString(eventId));
            message.params.put("eventLabel", eventLabel == null ? null : StringUtils.encodeString(eventLabel));
            message.params.put("map", params);
            message.params.put("occurTime", String.valueOf(System.currentTimeMillis()));
            Message.obtain(ProcessingHandler.getHandler(), 102, message).sendToTarget();

            //发送的事件中找到定位信息则上报
            if (!"$BindEvent$Location$LBS".equals(eventId))
                reportLocationFromParams(context, params);
        } catch (Throwable e) {
            SkyLog.logError(e);
        }

        // Real-time ids in SdkConfig make DataSubmitter schedule a submission right away; this
        // runs even if queuing above threw.
        if (SdkConfig.isRealTimeEvent(eventId)) {
            DataSubmitter.getInstance().scheduleNext(true);
        }
    }

    /**
     * Marks the app active, cancels every pending pauseHandler message so a pause within
     * pauseDelay ends nothing, and sets the quit state to "0". With skipPageStart it only
     * arms skipNextPageStart; otherwise it queues apiType 2, storing occurTime as a long rather
     * than the string used elsewhere.
     */
    static void onResume(Context context, String pageName, boolean fromApi, boolean skipPageStart) {
        if (context == null) {
            SkyLog.logMessage("onResume failed Context is null");
            return;
        }

        if (!initialized) {
            init(context, null, null);
        }

        paused = false;

        cancelPendingMessages();

        PrefStore.setQuitState("0");

        if(skipPageStart){

            skipNextPageStart = true;

            return;
        }

        try {
            SkyLog.logInfo("onResume being called! pageName: " + pageName + ", FromAPI: " + fromApi);

            EventMessage eventMessage = new EventMessage();
            eventMessage.params.put("apiType", 2);
            eventMessage.params.put("occurTime", System.currentTimeMillis());
            eventMessage.params.put("pageName", pageName);
            Message.obtain(ProcessingHandler.getHandler(), 102, eventMessage).sendToTarget();
        } catch (Throwable e) {
            SkyLog.logError(e);
        }
    }

    /**
     * Removing first keeps a single pending MSG_HEARTBEAT before the 2000 ms cycle restarts.
     */
    static void scheduleSessionEnd() {
        pauseHandler.removeMessages(MSG_HEARTBEAT);
        pauseHandler.sendEmptyMessageDelayed(MSG_HEARTBEAT, 2000);
    }

    /**
     * Does not call init. Sets the quit state to "1" and queues apiType 3 for the page.
     */
    static void onPause(Context context, String pageName, boolean fromApi) {
        if (context == null) {
            SkyLog.logMessage("onPause failed Context is null");
            return;
        }

        PrefStore.setQuitState("1");


        try {
            SkyLog.logInfo("onPause being called! pageName: " + pageName + ", FromAPI: " + fromApi);

            EventMessage eventMessage = new EventMessage();
            eventMessage.params.put("apiType", 3);
            eventMessage.params.put("occurTime", String.valueOf(System.currentTimeMillis()));
            eventMessage.params.put("pageName", pageName);
            Message.obtain(ProcessingHandler.getHandler(), 102, eventMessage).sendToTarget();
        } catch (Throwable e) {
            SkyLog.logError(e);
        }
        // Clearing first prevents duplicates; onResume within 1000 ms cancels both posts, and
        // within pauseDelay cancels MSG_SESSION_END.
        cancelPendingMessages();
        pauseHandler.sendEmptyMessageDelayed(MSG_BACKGROUND, 1000);
        pauseHandler.sendEmptyMessageDelayed(MSG_SESSION_END, SdkConfig.pauseDelay);

    }

    private static void cancelPendingMessages() {
        pauseHandler.removeMessages(MSG_BACKGROUND);
        pauseHandler.removeMessages(MSG_SESSION_END);
        pauseHandler.removeMessages(MSG_HEARTBEAT);
    }

    /**
     * Sends type 6 unless a skip request is pending, which this call consumes.
     */
    static void onPageStart(Context context, String pageName, Map<String, Object> params) {
        if (context == null) {
            SkyLog.logMessage("onPageStart failed Context is null");
            return;
        }
        if(skipNextPageStart){
            skipNextPageStart = false;

            return;
        }

        onPageEvent(context, pageName, params, 6);

    }

    /**
     * With skipPageStart, no type 7 event is sent and the next onPageStart is dropped too.
     */
    static void onPageEnd(Context context, String pageName, Map<String, Object> params, boolean skipPageStart) {
        if (context == null) {
            SkyLog.logMessage("onPageEnd failed Context is null");
            return;
        }
        if(skipPageStart) {

            skipNextPageStart = true;

            return;
        }

        onPageEvent(context, pageName, params, 7);

    }

    /**
     * Unlike onEvent, returns without queuing when init still fails. The first parameter is the
     * page name, encoded, or "" when null; pageEventSent is set only after the post.
     */
    private static void onPageEvent(Context context, String eventId, Map<String, Object> params, int type) {
        if (context == null) {
            SkyLog.logMessage("onPageEvent failed Context is null");
            return;
        }

        if (!initialized) {
            init(context, null, null);
        }

        try {
            if (!initialized) {
                return;
            }

            EventMessage message = new EventMessage();
            message.params.put("apiType", type);
            message.params.put("occurTime", String.valueOf(System.currentTimeMillis()));
            message.params.put("pageName", eventId == null ? "" : StringUtils.encodeString(eventId));
            message.params.put("map", params);
            Message.obtain(ProcessingHandler.getHandler(), 102, message).sendToTarget();

            pageEventSent = true;
        } catch (Throwable e) {
            SkyLog.logError(e);
        }
    }

    /**
     * Returns null, with a log, when context is null.
     */
    static String getDeviceId(Context context) {
        if (context != null)
            return DeviceIdentifier.getDeviceCookieId(context);
        else {
            SkyLog.logMessage("\u8c03\u7528getDeviceId(Context context)\u65f6\uff0c\u53c2\u6570context\u4e0d\u80fd\u4e3a\u7a7a");
        }
        return null;
    }

    /**
     * A null error string is ignored before init is tried; otherwise apiType 5 carries the text as
     * throwable.
     */
    static void onError(Context context, String error) {
        if (context == null) {
            SkyLog.logMessage("onError failed Context is null");
            return;
        }
        try {
            if (error == null)
                return;

            if (!initialized) {
                init(context, null, null);
            }

            EventMessage message = new EventMessage();
            message.params.put("apiType", 5);
            message.params.put("occurTime", String.valueOf(System.currentTimeMillis()));
            message.params.put("throwable", error);
            Message.obtain(ProcessingHandler.getHandler(), 102, message).sendToTarget();

        } catch (Throwable e) {
            SkyLog.logError(e);
        }
    }

    /**
     * Runs on pauseThread after pauseDelay. Only when PrefStore.getQuitState returns "1" does
     * it drop queued message 104 from the processing handler, queue apiType 3 with sessionEnd 1,
     * and set the quit state to "2".
     */
    private static void endSessionIfQuitting() {
        try {
            SkyLog.logQuiet("app is into background, session will over after being waited for "
                    + (SdkConfig.pauseDelay / 1000) + " sec, now isAppQuiting = " + PrefStore.getQuitState());
            if ("1".equals(PrefStore.getQuitState())) {//如果该标识仍为"1"，则发出结束。
                ProcessingHandler.getHandler().removeMessages(104);
                EventMessage message = new EventMessage();

                message.params.put("apiType", 3);
                message.params.put("occurTime", String.valueOf(System.currentTimeMillis()));
                message.params.put("sessionEnd", 1);
                Message.obtain(ProcessingHandler.getHandler(), 102, message).sendToTarget();

                PrefStore.setQuitState("2");
            }
        } catch (Exception e) {
            SkyLog.logError(e);
        }
    }

    /**
     * Keys match case-insensitively and the first match in the Bundle's key order wins; the value
     * goes through String.valueOf, so a numeric 123 becomes "123". A null bundle or no match gives
     * null.
     */
    private final static String getMetaDataValue(Bundle metaData, String keyId) {

        if (null != metaData) {
            Set<String> iter = metaData.keySet();

            for (String key : iter) {
                if (key.equalsIgnoreCase(keyId))
                {
                    return String.valueOf(metaData.get(key));
                }
            }
        }

        return null;
    }

    /**
     * 检查是否安装第一天
     */
    private static void checkFirstDay() {
        // A stored 0 means no first run yet, so the current time is saved. Later calls set
        // StringUtils.firstDayFlag once more than 24*3600*1000 = 86,400,000 ms have passed; stored
        // T and now T+90,000,000 sets it.
        if (0 == PrefStore.getFirstTimeStamp()) {
            PrefStore.setFirstTimeStamp(System.currentTimeMillis());
        } else if ((System.currentTimeMillis() - PrefStore.getFirstTimeStamp()) > 24 * 3600 * 1000) {
            StringUtils.firstDayFlag = true;
        }
    }

    /**
     * Queues apiType 1 as message 102; init calls this after SdkConfig.init.
     */
    private static void onAppStart(int type) {
        EventMessage message = new EventMessage();
        message.params.put("apiType", 1);
        message.params.put("occurTime", String.valueOf(System.currentTimeMillis()));
        Message msg = Message.obtain();
        msg.what = 102;
        msg.obj = message;
        ProcessingHandler.getHandler().sendMessage(msg);
    }

    /**
     * Marks a missing coordinate; reportLocationFromParams reports only when both values differ
     * from it.
     */
    private static final double DEFAULT_LOCATION = 0.0;

    /**
     * Strings are parsed and Double or Float unboxed; null, unparseable text and every other type
     * give 0.0. Example: "121.5" gives 121.5, an Integer 121 gives 0.0.
     */
    private static double toDouble(Object value) {
        if (value == null)
            return DEFAULT_LOCATION;
        try {
            if (value instanceof String) {
                return Double.parseDouble((String) value);
            } else if (value instanceof Double) {
                return (Double) value;
            } else if (value instanceof Float) {
                return ((Float) value).doubleValue();
            } else {
                return DEFAULT_LOCATION;
            }
        } catch (Throwable e) {
            return DEFAULT_LOCATION;
        }
    }


    /**
     * Reads lng or longitude, lat or latitude, or a black_box_gps string "lng,lat"; later keys in
     * the map's iteration order overwrite earlier values. Example: "121.47,31.23" gives lng 121.47
     * and lat 31.23, reported with type 5. Text whose comma split does not give exactly two parts
     * is ignored.
     */
    private static void reportLocationFromParams(Context context, Map<String, Object> params) {
        if (params == null)
            return;

        double lng = DEFAULT_LOCATION;
        double lat = DEFAULT_LOCATION;
        Set<String> keys = params.keySet();
        for (String key : keys) {
            Object value = params.get(key);
            if (value == null)
                continue;

            if ("longitude".equals(key) || "lng".equals(key)) {
                lng = toDouble(value);
            }

            if ("latitude".equals(key) || "lat".equals(key)) {
                lat = toDouble(value);
            }

            if ("black_box_gps".equals(key)) {
                if (value instanceof String) {
                    String strValue = (String) value;
                    if (strValue.indexOf(",") > -1) {
                        String[] splits = strValue.split(",");
                        if (splits != null && splits.length == 2) {
                            lng = toDouble(splits[0]);
                            lat = toDouble(splits[1]);
                        }
                    }
                }
            }

        }

        if ((lng != DEFAULT_LOCATION) && (lat != DEFAULT_LOCATION)) {
            HrxAnalytics.reportLocation(context, lng, lat, System.currentTimeMillis(),5);
        }

    }

    /**
     * Only ids starting with $ get the first-day, login and background-resume flags.
     */
    private static void addDefaultParams(String eventId, Map<String, Object> params) {
        if (eventId.startsWith("$")) {
            params.put("$is_first_day", PrefStore.isInstallDateToday());
            params.put("$is_login_id", !StringUtils.isEmpty(SdkConfig.userId));
            params.put("$resume_from_background", resumeFromBackground);
        }

    }

    /**
     * Type 1 returns the SkyEyeDatabase instance; any other type returns null.
     */
    static class ServiceFactory {

        static Module createService(int type) {
            Module result = null;
            switch (type) {
                case 1:
                    result = SkyEyeDatabase.getInstance();
                    break;
                default:
                    break;
            }
            return result;
        }
    }

    /**
     * what codes for pauseHandler; cancelPendingMessages removes all three.
     */
    private static final int MSG_BACKGROUND = 1;
    private static final int MSG_SESSION_END = 2;
    private static final int MSG_HEARTBEAT = 3;

    private static boolean isFirstDay = false;
}
