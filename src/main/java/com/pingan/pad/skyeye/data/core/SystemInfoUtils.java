/*
 * Reads device and package facts for the SDK. The two connectivity checks need
 * ACCESS_NETWORK_STATE and a non-null context, and return false without them. From Android Q they
 * inspect the active network's NetworkCapabilities; before Q they use the deprecated NetworkInfo.
 * The package and version helpers pick the P-and-later API or its older equivalent. getCpuAbi
 * joins the supported ABIs into one string.
 */
package com.pingan.pad.skyeye.data.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class SystemInfoUtils {

    /**
     * 判断是否联网
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null || !StringUtils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // From Q, a network counts as available if it has a cellular, Wi-Fi or Ethernet transport.
        // Internet access is not checked here, so a captive Wi-Fi network still returns true.
        if (StringUtils.isApiLevelAtLeast(Build.VERSION_CODES.Q)) {
            NetworkCapabilities network = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (network!= null) {
                //是否移动网络
                if (network.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return true;
                }
                //是否WiFi
                if (network.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return true;
                }
                //是否以太网
                if (network.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return true;
                }
            }
            return false;
        } else {
            try {
                //如果没有联网直接retun
                NetworkInfo active = cm.getActiveNetworkInfo();
                if (null == active) {
                    return false;
                }
                // Before Q, any connected active network counts, whatever its type.
                return active.isConnected();
            } catch (Throwable e) {
                return false;
            }
        }
    }

    //判断wifi是否连接
    public static boolean isWifiConnected(Context context) {
        if (context == null || !StringUtils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        if (StringUtils.isApiLevelAtLeast(Build.VERSION_CODES.Q)) {
            NetworkCapabilities network = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (network != null) {
                boolean isWifi = network.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                if (isWifi) {
                    //是否联网
                    return network.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && network.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                }
            }
            return false;
        } else {
            try {
                //如果没有联网直接retun
                NetworkInfo active = cm.getActiveNetworkInfo();
                if (null == active) {
                    return false;
                }
                // Both must hold: the active network is connected and its type is TYPE_WIFI.
                return active.isConnected() && ConnectivityManager.TYPE_WIFI == active.getType();
            } catch (Throwable e) {
                return false;
            }
        }
    }


    @SuppressWarnings("deprecation")
    @SuppressLint("PackageManagerGetSignatures")
    public static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        if (StringUtils.isApiLevelAtLeast(Build.VERSION_CODES.P)) {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        } else {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        }
    }

    /**
     * 获取版本号Code
     */
    public static long getVersionCode(PackageInfo packageInfo) {
        // A null PackageInfo gives 0. From P, getLongVersionCode also includes versionCodeMajor in
        // the high 32 bits, so its value can differ from the int versionCode used below P.
        long versionCode = 0;
        if (packageInfo != null) {
            if (StringUtils.isApiLevelAtLeast(Build.VERSION_CODES.P)) {
                versionCode = packageInfo.getLongVersionCode();
            } else {
                versionCode = packageInfo.versionCode;
            }
        }
        return versionCode;
    }
    /**
     * 获取当前手机支持的cpu abi
     */
    public static String getCpuAbi() {
        if (StringUtils.isApiLevelAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            String[] abis = Build.SUPPORTED_ABIS;
            if (abis == null) {
                return null;
            }

            StringBuilder sb = new StringBuilder();
            for (String s : abis) {
                // Every ABI is followed by "|", and the last one is cut off below. ["arm64-v8a",
                // "armeabi-v7a"] gives "arm64-v8a|armeabi-v7a".
                sb.append(s).append("|");
            }
            String allAbisStr = sb.toString();
            // An empty ABI array builds "", whose length is 0, so it returns null instead of an
            // empty string.
            if (allAbisStr.length() > 1) {
                return allAbisStr.substring(0, allAbisStr.length() - 1);
            } else {
                return null;
            }
        } else {
            //noinspection deprecation
            return Build.CPU_ABI;
        }
    }
}
