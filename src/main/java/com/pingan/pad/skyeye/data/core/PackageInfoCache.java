package com.pingan.pad.skyeye.data.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

/**
 * Utility to cache PackageInfo
 */
public class PackageInfoCache {
    private PackageInfo packageInfo = null;

    static class InstanceHolder {
        public static final PackageInfoCache INSTANCE = new PackageInfoCache();
    }

    public static PackageInfoCache getInstance() {
            return InstanceHolder.INSTANCE;
    }

    private PackageInfoCache() {
    }

    private boolean loadPackageInfo(Context context) {
        try {
        	if ( packageInfo == null ) {
        	    packageInfo = SystemInfoUtils.getPackageInfo(context);
        	    if (packageInfo != null) {
                    SharedPrefsHelper.saveLong(context, "SkyEyepref_shorttime", StringConfig.versionCodeKey, SystemInfoUtils.getVersionCode(packageInfo));
                    SharedPrefsHelper.saveString(context, "SkyEyepref_shorttime", StringConfig.versionNameKey, packageInfo.versionName);
                }
        	}
            return true;
        }
        catch ( Throwable e ) {
            SkyLog.logError(e);
            return false;
        }
    }

    /**
     * Gets versionCode from PackageInfo
     * @param context
     * @return versionCode. -2 for null context. -3 if loading fails and nothing is stored in shared prefs. -4 for encounter some error.
     */
    public long getVersionCode(Context context) {
        if ( context == null ) return -2;
        try {
            if ( !loadPackageInfo(context) ) {
                return SharedPrefsHelper.getLong(context, "SkyEyepref_shorttime", StringConfig.versionCodeKey, -3);
            }
            return SystemInfoUtils.getVersionCode(packageInfo);
        }
        catch ( Throwable e ) {
            SkyLog.logError(e);
            return -4;
        }
    }

    /**
     * Gets versionName.
     * @param context
     * @return versionName. "unknown" for fail to loading.
     */
    public String getVersionName(Context context) {
    	if ( context == null ) return "unknown";
        try {
        	if ( !loadPackageInfo(context) ) {
        	    return SharedPrefsHelper.getString(context, "SkyEyepref_shorttime", StringConfig.versionNameKey, "unknown");
        	}
            return packageInfo.versionName;
        }
        catch ( Throwable e ) {
            SkyLog.logError(e);
            return "unknown";
        }
    }

    /**
     * Gets firstInstallTime
     * @param context
     * @return firstInstallTime. -1 for fail to loading or api less than 9.
     */
    public long getFirstInstallTime(Context context) {
        if ( context == null ) return -1;
        try {
            if (!loadPackageInfo(context)) return -1;
            if (!StringUtils.isApiLevelAtLeast(Build.VERSION_CODES.GINGERBREAD)) return -1;
            return packageInfo.firstInstallTime;
        }
        catch ( Throwable e ) {
            SkyLog.logError(e);
            return -1;
        }
    }

    /**
     * Gets lastUpdateTime
     * @param context
     * @return lastUpdateTime. -1 for fail to loading or api less than 9.
     */
    public long getLastUpdateTime(Context context) {
        if ( context == null ) return -1;
        try {
            if (!loadPackageInfo(context)) return -1;
            if (!StringUtils.isApiLevelAtLeast(Build.VERSION_CODES.GINGERBREAD)) return -1;
            return packageInfo.lastUpdateTime;
        }
        catch ( Throwable e ) {
            SkyLog.logError(e);
            return -1;
        }
    }
}
