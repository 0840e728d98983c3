/*
 * Checks SystemInfo, PackageInfoCache and NetworkTypeInfo against Robolectric shadows. The cases
 * are model strings built from model, manufacturer and brand, then screen, memory and CPU facts.
 * After those come the package fields set up by Host.start, and network labels for cellular, Wi-Fi
 * and no network.
 */
package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

/** Device facts. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFactsTest {

    @Test
    public void modelStringSplitsVendorAndSkipsGenericNames() {
        // A real manufacturer becomes a "vendor:" prefix even when the brand differs.
        assertEquals("Acme:X1", SystemInfo.buildModelString("X1", "Acme", "brand"));
        // A model that already starts with the manufacturer and a dash loses that prefix, so the
        // vendor is not written twice.
        assertEquals("Acme:X1", SystemInfo.buildModelString("Acme-X1", "Acme", "acme"));
        // Both "unknown" and "alps" count as generic, so no prefix is added at all.
        assertEquals("X1", SystemInfo.buildModelString("X1", "unknown", "alps"));
        // A generic manufacturer such as "mtk" is skipped and the brand is used as the prefix
        // instead.
        assertEquals("Brand:X1", SystemInfo.buildModelString("X1", "mtk", "Brand"));
        // An empty model yields an empty string, not a lone prefix.
        assertEquals("", SystemInfo.buildModelString("", "unknown", "android"));
        // The padded model shows that getModelName trims spaces before joining manufacturer and
        // model.
        ReflectionHelpers.setStaticField(Build.class, "MODEL", " Pixel 9 ");
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Google");
        assertEquals("Google:Pixel 9", SystemInfo.getModelName());
    }

    @Test
    public void screenMemoryAndPackageFacts() {
        Application app = Host.start();
        String[] screen = SystemInfo.getScreenResolution(app).split("\\*");
        assertEquals(3, screen.length);
        // The first part never exceeds the second.
        assertTrue(Integer.parseInt(screen[0]) <= Integer.parseInt(screen[1]));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4 GiB total and 1 GiB available; getMemoryInfo returns them at index 0 and 1 in that
        // order.
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(4L << 30, SystemInfo.getMemoryInfo(app)[0]);
        assertEquals(1L << 30, SystemInfo.getMemoryInfo(app)[1]);
        // getCpuInfo always returns four entries here.
        assertEquals(4, SystemInfo.getCpuInfo().length);

        // Host.start already filled this package info with version "2.1" and code 21;
        // firstInstallTime is set before the cache is read.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.firstInstallTime = 1234567L;
        assertEquals(21, PackageInfoCache.getInstance().getVersionCode(app));
        assertEquals("2.1", PackageInfoCache.getInstance().getVersionName(app));
        assertEquals(1234567L, PackageInfoCache.getInstance().getFirstInstallTime(app));
        // A null context yields -2 instead of an exception.
        assertEquals(-2, PackageInfoCache.getInstance().getVersionCode(null));
    }

    @Test
    public void networkTypeLabelsAndOperator() {
        Application app = Host.start();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // Cellular transport on the active network makes the label come from the telephony network
        // type: LTE now, NR after the next change.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), cellular);
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(telephony).setNetworkOperator("46000");
        assertTrue(NetworkTypeInfo.isNetworkAvailable(app));
        assertEquals("LTE", NetworkTypeInfo.getNetworkType(app));
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_NR);
        assertEquals("NR", NetworkTypeInfo.getNetworkType(app));
        // The operator string is passed through unchanged.
        assertEquals("46000", NetworkTypeInfo.getNetworkOperator(app));

        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Internet and validated capabilities mark the Wi-Fi network as a working connection.
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        assertEquals("WIFI", NetworkTypeInfo.getNetworkType(app));

        // Capabilities with no transport at all make the network unavailable and the label
        // "OFFLINE".
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        assertTrue(!NetworkTypeInfo.isNetworkAvailable(app));
        assertEquals("OFFLINE", NetworkTypeInfo.getNetworkType(app));
    }
}
