/*
 * Static wrappers around SharedPrefsHelper that read and write SDK values in three preference
 * files. "SkyEyeHRXpref_longtime" holds ids, timestamps, flags and user data.
 * "SkyEyeHRXpref_shorttime" holds heartbeat, reply-time and submit-interval values.
 * "SkyEyeHRX_app_pefercen_profile" holds the app key, channel, install date, install-upload mark
 * and crash record. Every method uses SdkConfig.appContext except recordCrash and getCrashCount,
 * which take a Context, so appContext must be set before any other call. Getters return a default
 * when a key is absent, and that default differs from getter to getter: 0, "", null or "-1".
 */
package com.pingan.pad.skyeye.data.core;

import android.content.Context;

/**
 * Utility to store HRX specified preference value
 */
public class PrefStore {

    /**
     * Key names come from StringConfig; changing one of these values hides any data already stored
     * under the old key.
     */
    static final String zeroFlagKey = StringConfig.configValueS;
    static final String deviceIdKey = StringConfig.configValueW;
    static final String shortSessionKey = StringConfig.configValueF;
    static final String lastTimeKey = StringConfig.configValueUpperA;
    static final String firstTimeKey = StringConfig.configValueL;
    static final String installTimeKey = StringConfig.configValueUpperB;
    static final String longRecordKey = StringConfig.configValueG;
    static final String heartbeatTimeKey = StringConfig.configValueK;
    static final String pageKey = StringConfig.configValueM;
    static final String pageCountKey = StringConfig.configValueJ;
    static final String lastReplyTimeKey = StringConfig.configValueT;
    static final String submitIntervalKey = StringConfig.configValueR;
    static final String retryKey = StringConfig.configValueH;
    static final String upToWhereKey = StringConfig.configValueUpperF;
    static final String quitStateKey = StringConfig.configValueI;
    static final String extraKey = StringConfig.configValueN;
    static final String userIdKey = StringConfig.configValueP;
    static final String userTypeKey = StringConfig.configValueQ;
    static final String channelKey = StringConfig.configValueV;

    /**
     * Returns null when no session id is stored, while most string getters here default to "".
     */
    public static String getSessionId() {
        return SharedPrefsHelper.getString(SdkConfig.appContext, "SkyEyeHRXpref_longtime", StringConfig.sessionIdKey, null);
    }

    // internal use only
    static void setSessionId(final String sessionId) {
        SharedPrefsHelper.saveString(SdkConfig.appContext, "SkyEyeHRXpref_longtime", StringConfig.sessionIdKey, sessionId);
    }

    public static String getDeviceId() {
        return SharedPrefsHelper.getString(SdkConfig.appContext, "SkyEyeHRXpref_longtime", deviceIdKey, null);
    }

    public static void setDeviceId(final String deviceId) {
        SharedPrefsHelper.saveString(SdkConfig.appContext, "SkyEyeHRXpref_longtime", deviceIdKey, deviceId);
    }

    static long getLastTimeStamp() {
        return SharedPrefsHelper.getLong(SdkConfig.appContext, "SkyEyeHRXpref_longtime", lastTimeKey, 0L);
    }

    static void setLastTimeStamp(final long timeStamp) {
        SharedPrefsHelper.saveLong(SdkConfig.appContext, "SkyEyeHRXpref_longtime", lastTimeKey, timeStamp);
    }

    static void setFirstTimeStamp(final long timeStamp) {
        SharedPrefsHelper.saveLong(SdkConfig.appContext, "SkyEyeHRXpref_longtime", firstTimeKey, timeStamp);
    }

    static long getFirstTimeStamp() {
        return SharedPrefsHelper.getLong(SdkConfig.appContext, "SkyEyeHRXpref_longtime", firstTimeKey, 0L);
    }

    /**
     * First reads the flag as an int with default 1. Only when that read gives 1 does it read the
     * same key again as a long, also with default 1. When nothing is stored, both reads give 1.
     */
    static int getFlag() {
        int flag = SharedPrefsHelper.getInt(SdkConfig.appContext, "SkyEyeHRXpref_longtime", zeroFlagKey, 1);
        if ( flag == 1 ) {
            flag = (int) SharedPrefsHelper.getLong(SdkConfig.appContext, "SkyEyeHRXpref_longtime", zeroFlagKey, 1L);
        }

        return flag;
    }

    /**
     * True only when the stored flag is 0, for example after setFlag(false); with no stored value,
     * getFlag gives 1 and this returns false.
     */
    public static boolean isZeroFlag() {
        return getFlag() == 0;
    }

    static void setFlag(boolean flag) {
        // Stored as an int: true becomes 1 and false becomes 0.
        SharedPrefsHelper.saveInt(SdkConfig.appContext, "SkyEyeHRXpref_longtime", zeroFlagKey, flag ? 1 : 0);
    }

    static void setQuitState(String state) {
        SharedPrefsHelper.saveString(SdkConfig.appContext, "SkyEyeHRXpref_longtime", quitStateKey, state);
    }

    static String getQuitState() {
        // "-1" is what callers get when no quit state has ever been stored.
        return SharedPrefsHelper.getString(SdkConfig.appContext, "SkyEyeHRXpref_longtime", quitStateKey, "-1");
    }

    static void setInstallTime(long time){
        SharedPrefsHelper.saveLong(SdkConfig.appContext, "SkyEyeHRXpref_longtime", installTimeKey, time);
    }
    static long getInstallTime(){
       return SharedPrefsHelper.getLong(SdkConfig.appContext, "SkyEyeHRXpref_longtime", installTimeKey, 0L);
    }
    static void setUserId(String userId){
        SharedPrefsHelper.saveString(SdkConfig.appContext, "SkyEyeHRXpref_longtime", userIdKey, userId);
    }
    static String getUserId(){
        return SharedPrefsHelper.getString(SdkConfig.appContext, "SkyEyeHRXpref_longtime", userIdKey, "");
    }
    static void setUserType(int userType) {
        SharedPrefsHelper.saveInt(SdkConfig.appContext, "SkyEyeHRXpref_longtime", userTypeKey, userType);
    }

    static int getUserType() {
        return SharedPrefsHelper.getInt(SdkConfig.appContext, "SkyEyeHRXpref_longtime", userTypeKey, 0);
    }

    static void setLongTimeEntry(String value) {
        // Uses a literal key name instead of a StringConfig constant; getLongTimeEntry reads the
        // same literal.
        SharedPrefsHelper.saveString(SdkConfig.appContext, "SkyEyeHRXpref_longtime", "E1RTX2tBX1pdZlUXVFxH", value);
    }

    static String getLongTimeEntry() {
        return SharedPrefsHelper.getString(SdkConfig.appContext, "SkyEyeHRXpref_longtime", "E1RTX2tBX1pdZlUXVFxH", "");
    }

    public static void setModel(String model) {
        SharedPrefsHelper.saveString(SdkConfig.appContext, "SkyEyeHRXpref_longtime", "pref.model.key", model);
    }

    public static String getModel() {
        return SharedPrefsHelper.getString(SdkConfig.appContext, "SkyEyeHRXpref_longtime", "pref.model.key", "");
    }

    /**
     * The real-time event ids, as a JSON array.
     */
    static void setRealTimeEvents(String events) {
        SharedPrefsHelper.saveString(SdkConfig.appContext, "SkyEyeHRXpref_longtime", "pref.realtime.events.key", events);
    }

    static String getRealTimeEvents() {
        return SharedPrefsHelper.getString(SdkConfig.appContext, "SkyEyeHRXpref_longtime", "pref.realtime.events.key", "");
    }

    /**
     * Keeps the install time as a String under its own key, separate from the long value that
     * setInstallTime writes under installTimeKey.
     */
    public static void setFirstInstallTime(String installTime) {
        SharedPrefsHelper.saveString(SdkConfig.appContext, "SkyEyeHRXpref_longtime", "pref.app.first.install.time.key", installTime);
    }

    public static String getFirstInstallTime() {
        return SharedPrefsHelper.getString(SdkConfig.appContext, "SkyEyeHRXpref_longtime", "pref.app.first.install.time.key", "");
    }
    static void setShortString(String str) {
        // These values live in the short-time file, so they are stored apart from the long-time
        // entries above.
        SharedPrefsHelper.saveString(SdkConfig.appContext, "SkyEyeHRXpref_shorttime",shortSessionKey, str);
    }
    static String getShortString() {
       return SharedPrefsHelper.getString(SdkConfig.appContext, "SkyEyeHRXpref_shorttime",shortSessionKey, "");
    }
    static long getHeartbeatTime() {
       return SharedPrefsHelper.getLong(SdkConfig.appContext, "SkyEyeHRXpref_shorttime",heartbeatTimeKey, 0l);
    }
    static void setHeartbeatTime(long time) {
        SharedPrefsHelper.saveLong(SdkConfig.appContext, "SkyEyeHRXpref_shorttime",heartbeatTimeKey, time);
    }

    static long getLastReplyTime() {
        return SharedPrefsHelper.getLong(SdkConfig.appContext, "SkyEyeHRXpref_shorttime",lastReplyTimeKey, 0l);
    }
    static void setLastReplyTime(long time) {
        SharedPrefsHelper.saveLong(SdkConfig.appContext, "SkyEyeHRXpref_shorttime",lastReplyTimeKey, time);
    }
    static int getSubmitInterval() {
        return SharedPrefsHelper.getInt(SdkConfig.appContext, "SkyEyeHRXpref_shorttime",submitIntervalKey, 0);
    }
    /**
     * The value is stored as a plain int; getSubmitInterval returns 0 when nothing is set.
     */
    static void setSubmitInterval(int minutes) {
        SharedPrefsHelper.saveInt(SdkConfig.appContext, "SkyEyeHRXpref_shorttime",submitIntervalKey, minutes);
    }

    public static void setUpToWhere(int upToWhere) {
        SharedPrefsHelper.saveInt(SdkConfig.appContext, "SkyEyeHRXpref_shorttime",upToWhereKey, upToWhere);
    }

    static String getAppKey() {
        // The app key lives in the profile file under a literal key and defaults to "".
        return SharedPrefsHelper.getString(SdkConfig.appContext, "SkyEyeHRX_app_pefercen_profile", "PlBCQ31R", "");
    }

    static void setAppKey(String appKey) {
        SharedPrefsHelper.saveString(SdkConfig.appContext, "SkyEyeHRX_app_pefercen_profile", "PlBCQ31R", appKey);
    }
    static String getChannel(){
        return SharedPrefsHelper.getString(SdkConfig.appContext, "SkyEyeHRX_app_pefercen_profile",channelKey, "");
    }
    static void setChannel(String channel){
        SharedPrefsHelper.saveString(SdkConfig.appContext, "SkyEyeHRX_app_pefercen_profile",channelKey, channel);
    }

    private static final String APP_PROFILE_INSTALL_DATE = "install_date";

    /**
     * The stored text is compared later by string equality, so IoUtils.formatDate must keep giving
     * the same format for the same day.
     */
    public static void recordInstallDate() {
        String date = IoUtils.formatDate(System.currentTimeMillis());
        SharedPrefsHelper.saveString(SdkConfig.appContext, "SkyEyeHRX_app_pefercen_profile", APP_PROFILE_INSTALL_DATE, date);
    }

    /**
     * When no date is stored, it records today's date and returns true. It also returns true for a
     * stored date equal to today's formatted date, and false for any other stored date.
     */
    public static boolean isInstallDateToday() {
        String date = SharedPrefsHelper.getString(SdkConfig.appContext, "SkyEyeHRX_app_pefercen_profile", APP_PROFILE_INSTALL_DATE, "");
        if (StringUtils.isEmpty(date)) {
            recordInstallDate();
            return true;
        } else if (date.equals(IoUtils.formatDate(System.currentTimeMillis()))) {
            return true;
        } else {
            return false;
        }
    }
    private static final String APP_PROFILE_UPLOAD_APP_INSTALL = "upload_app_install";

    public static boolean isAppInstallUploaded(){
        // 1 means markAppInstallUploaded has run; the default 0 reads as not uploaded.
        return SharedPrefsHelper.getInt(SdkConfig.appContext, "SkyEyeHRX_app_pefercen_profile", APP_PROFILE_UPLOAD_APP_INSTALL, 0) == 1;
    }
    public static void markAppInstallUploaded(){
        SharedPrefsHelper.saveInt(SdkConfig.appContext, "SkyEyeHRX_app_pefercen_profile", APP_PROFILE_UPLOAD_APP_INSTALL, 1);
    }

    private static final String APP_PROFILE_CRASH_KEY = "crash";

    /**
     * Stores "<millis>_<count>". The count starts at crashCountMax and is reset to 1 when the
     * record is empty, malformed or more than 300000 ms old. With max 3 and stored "1000_1", a
     * crash at 61000 saves "61000_3", while a crash at 401000 saves "401000_1". The default "0_0"
     * gives 1 for any current clock later than 300000 ms. A non-numeric time part makes
     * Long.parseLong throw out of this method.
     */
    public static void recordCrash(Context context, int crashCountMax) {
        String value = SharedPrefsHelper.getString(context, "SkyEyeHRX_app_pefercen_profile", APP_PROFILE_CRASH_KEY, "0_0");
        long now = System.currentTimeMillis();
        int crashCount = crashCountMax;

        if (StringUtils.isEmpty(value)) {
            crashCount = 1;
        } else {
            String[] values = value.split("_");
            if (values != null && values.length >= 2) {
                // the stored record is older than five minutes
                if (now - Long.parseLong(values[0]) > 300000L) {
                    crashCount = 1;
                }
            } else {
                crashCount = 1;
            }
        }
        // The timestamp is always set to now, so the five-minute window restarts at each recorded
        // crash.
        SharedPrefsHelper.saveString(context, "SkyEyeHRX_app_pefercen_profile", APP_PROFILE_CRASH_KEY, now + "_" + crashCount);
    }

    /**
     * Returns the count part, or 0 when the record is absent, which gives the default "0_0", or
     * when it has no underscore; a non-numeric count makes Integer.parseInt throw.
     */
    public static int getCrashCount(Context context) {
        String value = SharedPrefsHelper.getString(context, "SkyEyeHRX_app_pefercen_profile", APP_PROFILE_CRASH_KEY, "0_0");
        if (StringUtils.isEmpty(value)) {
            return 0;
        } else {
            String[] values = value.split("_");
            if (values != null && values.length >= 2) {
                return Integer.parseInt(values[1]);
            } else {
                return 0;
            }
        }
    }
}
