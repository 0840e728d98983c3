package com.pingan.pad.skyeye.data.core;

import android.content.Context;

/**
 * Utility to store HRX specified preference value
 */
public class PrefStore {

    static final String zeroFlagKey = StringConfig.configValueS;
    static final String deviceIdKey = StringConfig.configValueW;
    static final String shortSessionKey = StringConfig.configValueF;
    static final String firstTimeKey = StringConfig.configValueUpperA;
    static final String lastTimeKey = StringConfig.configValueL;
    static final String installTimeKey = StringConfig.configValueUpperB;
    static final String longRecordKey = StringConfig.configValueG;
    static final String shortTimeKey = StringConfig.configValueK;
    static final String pageKey = StringConfig.configValueM;
    static final String pageCountKey = StringConfig.configValueJ;
    static final String shortLastTimeKey = StringConfig.configValueT;
    static final String shortCountKey = StringConfig.configValueR;
    static final String retryKey = StringConfig.configValueH;
    static final String shortStatusKey = StringConfig.configValueUpperF;
    static final String longStringKey = StringConfig.configValueI;
    static final String extraKey = StringConfig.configValueN;
    static final String profileStringKey = StringConfig.configValueP;
    static final String longIntKey = StringConfig.configValueQ;
    static final String profileKey = StringConfig.configValueV;

    public static String getSessionId() {
        return SharedPrefsHelper.getString(SdkConfig.appContext, "SkyEyeHRXpref_longtime", StringConfig.configValueUpperE, null);
    }

    // internal use only
    static void setSessionId(final String sessionId) {
        SharedPrefsHelper.saveString(SdkConfig.appContext, "SkyEyeHRXpref_longtime", StringConfig.configValueUpperE, sessionId);
    }

    public static String getDeviceId() {
        return SharedPrefsHelper.getString(SdkConfig.appContext, "SkyEyeHRXpref_longtime", deviceIdKey, null);
    }

    public static void setDeviceId(final String deviceId) {
        SharedPrefsHelper.saveString(SdkConfig.appContext, "SkyEyeHRXpref_longtime", deviceIdKey, deviceId);
    }

    static long getLastTimeStamp() {
        return SharedPrefsHelper.getLong(SdkConfig.appContext, "SkyEyeHRXpref_longtime", firstTimeKey, 0L);
    }

    static void setLastTimeStamp(final long timeStamp) {
        SharedPrefsHelper.saveLong(SdkConfig.appContext, "SkyEyeHRXpref_longtime", firstTimeKey, timeStamp);
    }

    static void setFirstTimeStamp(final long timeStamp) {
        SharedPrefsHelper.saveLong(SdkConfig.appContext, "SkyEyeHRXpref_longtime", lastTimeKey, timeStamp);
    }

    static long getFirstTimeStamp() {
        return SharedPrefsHelper.getLong(SdkConfig.appContext, "SkyEyeHRXpref_longtime", lastTimeKey, 0L);
    }

    static int getFlag() {
        int flag = SharedPrefsHelper.getInt(SdkConfig.appContext, "SkyEyeHRXpref_longtime", zeroFlagKey, 1);
        if ( flag == 1 ) {
            flag = (int) SharedPrefsHelper.getLong(SdkConfig.appContext, "SkyEyeHRXpref_longtime", zeroFlagKey, 1L);
        }

        return flag;
    }

    public static boolean isZeroFlag() {
        return getFlag() == 0;
    }

    static void setFlag(boolean flag) {
        SharedPrefsHelper.saveInt(SdkConfig.appContext, "SkyEyeHRXpref_longtime", zeroFlagKey, flag ? 1 : 0);
    }

    static void setShortSession(String str) {
        SharedPrefsHelper.saveString(SdkConfig.appContext, "SkyEyeHRXpref_longtime", longStringKey, str);
    }

    static String getShortTimeLast() {
        return SharedPrefsHelper.getString(SdkConfig.appContext, "SkyEyeHRXpref_longtime", longStringKey, "-1");
    }

    static void setInstallTime(long str){
        SharedPrefsHelper.saveLong(SdkConfig.appContext, "SkyEyeHRXpref_longtime", installTimeKey, str);
    }
    static long getInstallTime(){
       return SharedPrefsHelper.getLong(SdkConfig.appContext, "SkyEyeHRXpref_longtime", installTimeKey, 0L);
    }
    static void setPageName(String str){
        SharedPrefsHelper.saveString(SdkConfig.appContext, "SkyEyeHRXpref_longtime", profileStringKey, str);
    }
    static String getPageName(){
        return SharedPrefsHelper.getString(SdkConfig.appContext, "SkyEyeHRXpref_longtime", profileStringKey, "");
    }
    static void setRetryCount(int count) {
        SharedPrefsHelper.saveInt(SdkConfig.appContext, "SkyEyeHRXpref_longtime", longIntKey, count);
    }

    static int getRetryCount() {
        return SharedPrefsHelper.getInt(SdkConfig.appContext, "SkyEyeHRXpref_longtime", longIntKey, 0);
    }

    static void setLongTimeEntry(String value) {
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
    static void setModelKey(String events) {
        SharedPrefsHelper.saveString(SdkConfig.appContext, "SkyEyeHRXpref_longtime", "pref.realtime.events.key", events);
    }

    static String getModelKey() {
        return SharedPrefsHelper.getString(SdkConfig.appContext, "SkyEyeHRXpref_longtime", "pref.realtime.events.key", "");
    }

    public static void setFirstInstallTimeKey(String sessionId) {
        SharedPrefsHelper.saveString(SdkConfig.appContext, "SkyEyeHRXpref_longtime", "pref.app.first.install.time.key", sessionId);
    }

    public static String getFirstInstallTimeKey() {
        return SharedPrefsHelper.getString(SdkConfig.appContext, "SkyEyeHRXpref_longtime", "pref.app.first.install.time.key", "");
    }
    static void setShortString(String str) {
        SharedPrefsHelper.saveString(SdkConfig.appContext, "SkyEyeHRXpref_shorttime",shortSessionKey, str);
    }
    static String getShortString() {
       return SharedPrefsHelper.getString(SdkConfig.appContext, "SkyEyeHRXpref_shorttime",shortSessionKey, "");
    }
    static long getShortLong() {
       return SharedPrefsHelper.getLong(SdkConfig.appContext, "SkyEyeHRXpref_shorttime",shortTimeKey, 0l);
    }
    static void setShortLong(long str) {
        SharedPrefsHelper.saveLong(SdkConfig.appContext, "SkyEyeHRXpref_shorttime",shortTimeKey, str);
    }

    static long getShortLongB() {
        return SharedPrefsHelper.getLong(SdkConfig.appContext, "SkyEyeHRXpref_shorttime",shortLastTimeKey, 0l);
    }
    static void setShortLongB(long str) {
        SharedPrefsHelper.saveLong(SdkConfig.appContext, "SkyEyeHRXpref_shorttime",shortLastTimeKey, str);
    }
    static int getShortInt() {
        return SharedPrefsHelper.getInt(SdkConfig.appContext, "SkyEyeHRXpref_shorttime",shortCountKey, 0);
    }
    static void setShortInt(int str) {
        SharedPrefsHelper.saveInt(SdkConfig.appContext, "SkyEyeHRXpref_shorttime",shortCountKey, str);
    }

    public static void setShortStatus(int str) {
        SharedPrefsHelper.saveInt(SdkConfig.appContext, "SkyEyeHRXpref_shorttime",shortStatusKey, str);
    }

    static String getProfileEntry() {
        return SharedPrefsHelper.getString(SdkConfig.appContext, "SkyEyeHRX_app_pefercen_profile", "PlBCQ31R", "");
    }

    static void setProfileEntry(String str) {
        SharedPrefsHelper.saveString(SdkConfig.appContext, "SkyEyeHRX_app_pefercen_profile", "PlBCQ31R", str);
    }
    static String getProfile(){
        return SharedPrefsHelper.getString(SdkConfig.appContext, "SkyEyeHRX_app_pefercen_profile",profileKey, "");
    }
    static void setProfile(String str){
        SharedPrefsHelper.saveString(SdkConfig.appContext, "SkyEyeHRX_app_pefercen_profile",profileKey, str);
    }

    private static final String APP_PROFILE_INSTALL_DATE = "install_date";

    public static void recordInstallDate() {
        String date = IoUtils.formatDate(System.currentTimeMillis());
        SharedPrefsHelper.saveString(SdkConfig.appContext, "SkyEyeHRX_app_pefercen_profile", APP_PROFILE_INSTALL_DATE, date);
    }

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
        return SharedPrefsHelper.getInt(SdkConfig.appContext, "SkyEyeHRX_app_pefercen_profile", APP_PROFILE_UPLOAD_APP_INSTALL, 0) == 1;
    }
    public static void markAppInstallUploaded(){
        SharedPrefsHelper.saveInt(SdkConfig.appContext, "SkyEyeHRX_app_pefercen_profile", APP_PROFILE_UPLOAD_APP_INSTALL, 1);
    }

    private static final String APP_PROFILE_CRASH_KEY = "crash";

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
        SharedPrefsHelper.saveString(context, "SkyEyeHRX_app_pefercen_profile", APP_PROFILE_CRASH_KEY, now + "_" + crashCount);
    }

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
