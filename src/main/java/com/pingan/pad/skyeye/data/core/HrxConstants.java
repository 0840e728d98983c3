/*
 * Builds the manifest meta-data keys and the content provider authority from the prefix "HRX".
 */
package com.pingan.pad.skyeye.data.core;

import android.content.Context;

import java.util.Locale;

public class HrxConstants {

    static final String sdkPrefix = StringUtils.isEmpty("HRX") ? "TD" : "HRX";

    public static final String appIdMetaKey = sdkPrefix + "_APP_ID";

    public static final String channelIdMetaKey = sdkPrefix + "_CHANNEL_ID";

    /**
     * Example: package p gives "p.hrx.SkyEyeContentProvider"; Locale.CHINA fixes the lowercasing
     * regardless of device locale.
     */
    public final static String getContentProviderAuthority(Context context) {
        String result = context.getPackageName();
        if (StringUtils.isEmpty("HRX")) {
            result += ".SkyEyeContentProvider";
        } else {
            result += "." + "HRX".toLowerCase(Locale.CHINA) + ".SkyEyeContentProvider";
        }
        return result;
    }

    public static String systemPropertiesClass = "android.os.SystemProperties";

    public static String hostnameProperty = "net.hostname";
}
