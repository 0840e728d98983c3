/*
 * Reports the device's connectivity state, the network type as a label, and operator details from
 * the telephony service. isNetworkAvailable refreshes the shared connected flag, and
 * getNetworkType reads that flag to pick "OFFLINE", "WIFI", or a mobile type label. The mobile
 * type and operator getters share one lazily fetched TelephonyManager. Operator strings are cached
 * after the first non-null read. Failures are logged and turned into fallback values instead of
 * being thrown.
 */
package com.pingan.pad.skyeye.data.core;

import android.content.Context;
import android.telephony.TelephonyManager;

/*
 * 获取设备的网络相关信息
 *
 */
public class NetworkTypeInfo {
    /**
     * Shared by every telephony getter and filled lazily; if the lookup fails it stays null, so
     * the getters' calls on it throw, get caught, and return their fallback.
     */
    static TelephonyManager telephonyManager;
    static boolean telephonyLoaded = false;

    /**
     * Fetches the service only while the field is null, so later calls reuse the same instance;
     * errors are logged and swallowed.
     */
    static void initTelephony(Context context) {
        try {
            if (telephonyManager == null) {
                telephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
            }
        } catch (Throwable t) {
            SkyLog.logError(t);
        }
    }

    private static final String networkTypeNames[] = {
            "UNKNOWN",
            "GPRS",
            "EDGE",
            "UMTS",
            "CDMA",
            "EVDO_0",
            "EVDO_A",
            "1xRTT",
            "HSDPA",
            "HSUPA",
            "HSPA",
            "IDEN",
            "EVDO_B",
            "LTE",
            "EHRPD",
            "HSPAP"
    };

    private static final String phoneTypeNames[] = {
            "NONE",
            "GSM",
            "CDMA",
            "SIP"
    };


    static long lastRefreshTime = -5 * 60 * 1000;

    //是否连接网络，默认已连接
    public static boolean connected = true;

    /**
     * 获取网络连接状态
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            // Stores the result in the shared flag that getNetworkType reads; if the check throws,
            // the flag keeps its old value and the method answers true.
            connected = SystemInfoUtils.isNetworkAvailable(context);
            return connected;
        } catch (Throwable t) {
            SkyLog.logError(t);
        }

        return true;
    }

    public static boolean isWifi(Context context) {
        try {
            return SystemInfoUtils.isWifiConnected(context);
        } catch (Throwable t) {
            SkyLog.logError(t);
        }

        // A failed check counts as not Wi-Fi, so getNetworkType falls through to the mobile type.
        return false;
    }

    public interface NetworkListener {
    }

    /**
     * return the current network type with rewriting for WIFI and OFFLINE
     */
    public static String getNetworkType(Context context) {
        // Reads the flag left by the last isNetworkAvailable call rather than querying again, so
        // call that first for a current answer.
        if (!connected) {
            return "OFFLINE";
        }
        if (isWifi(context)) {
            return "WIFI";
        }
        return getMobileNetworkType(context);
    }

    public static String getMobileNetworkType(Context context) {
        // Returned when telephony is unavailable or the type lookup throws.
        String networkName = networkTypeNames[0];

        try {
            if (telephonyManager == null) {
                initTelephony(context);
            }

            return toNetworkTypeName(telephonyManager.getNetworkType());
        } catch (Throwable t) {
            SkyLog.logError(t);
        }

        return networkName;
    }
    
    /**
     * NR and IWLAN are checked first because their codes fall past the table; otherwise the code
     * is an index, e.g. 13 gives "LTE" and 17 gives "17".
     */
    private static String toNetworkTypeName(int code){
        if(code == TelephonyManager.NETWORK_TYPE_NR)
            return "NR";
        if(code == TelephonyManager.NETWORK_TYPE_IWLAN)
            return "IWLAN";
        if(code < 0 || code >= networkTypeNames.length)
            return String.valueOf(code);
        return networkTypeNames[code];
    }

    private static String networkOperator;

    public static String getNetworkOperator(Context context) {
        try {
            if (telephonyManager == null) {
                initTelephony(context);
            }
            // Caches the first non-null value for the process; a null result is fetched again on
            // the next call.
            if (networkOperator == null)
            networkOperator = telephonyManager.getNetworkOperator();
            return networkOperator;
        } catch (Throwable t) {
            SkyLog.logError(t);
        }

        return null;
    }

    private static String simOperator;

    public static String getSimOperator(Context context) {
        try {
            if (telephonyManager == null) {
                initTelephony(context);
            }
            // Same caching as the network operator: kept once non-null, retried while null.
            if (simOperator == null)
            simOperator = telephonyManager.getSimOperator();
            return simOperator;
        } catch (Throwable t) {
            SkyLog.logError(t);
        }

        return null;
    }

    private static String networkOperatorName;

    public static String getNetworkOperatorName(Context context) {
        try {
            if (telephonyManager == null) {
                initTelephony(context);
            }
            // Cached the same way, so a later operator change is not seen once a name has been
            // stored.
            if (networkOperatorName == null)
            networkOperatorName = telephonyManager.getNetworkOperatorName();
            return networkOperatorName;
        } catch (Throwable t) {
            SkyLog.logError(t);
        }

        return null;
    }

    public static String getSimSerialStub(Context context){
        try{
            if(SdkConfig.reportEnabled){
            }
        }catch (Throwable t){
            SkyLog.logError(t);
        }
        return null;
    }

    public static String getSubscriberInfoStub(Context context){
        try{
            if(SdkConfig.reportEnabled){
            }
        }catch (Throwable t){
            SkyLog.logError(t);
        }
        return null;
    }

    private static NetworkListener listener;

    public static void setListener(NetworkListener l) {
        listener = l;
    }
}
