/*
 * Checks where init takes the app key and channel from. The app key is the part after the hyphen
 * of the id, so "abc-123" gives "123" and "meta-456" gives "456". The id and channel in the
 * manifest meta-data win over the init arguments. A ChannelConfig.json asset wins over both. The
 * initialized flag is reset between calls so that each init runs in full.
 */
package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Where the app key and the channel come from. */
@RunWith(RobolectricTestRunner.class)
public class StartKeyChannelTest {

    @Test
    public void keyAndChannelFollowTheirPrecedence() throws Exception {
        Application app = Host.start();
        HrxAnalytics.init(app, "abc-123", null);
        assertEquals("123", SdkConfig.appKey);
        // With a null channel argument the channel is "Default".
        assertEquals("Default", SdkConfig.channelId);

        Bundle metaData = new Bundle();
        metaData.putString("HRX_APP_ID", "meta-456");
        metaData.putString("hrx_channel_id", "metaChannel");
        // The meta-data is placed on the package info that the package manager returns for this
        // app.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        // Without this reset the second init would not run, and the old key and channel would
        // remain.
        HrxAnalytics.initialized = false;
        HrxAnalytics.init(app, "abc-123", "argChannel");
        assertEquals("456", SdkConfig.appKey);
        assertEquals("metaChannel", SdkConfig.channelId);
        // Stored for a later start that is given no key.
        assertEquals("456", PrefStore.getAppKey());

        // An app whose assets hold ChannelConfig.json: that channel comes first.
        File apk = new File(app.getFilesDir(), "assets.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/ChannelConfig.json"));
            // The file holds the channel followed by a newline, and the assertion expects it back
            // without the newline.
            zip.write("assetChannel\n".getBytes("UTF-8"));
        }
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        // A new AssetManager is pointed at the zip through addAssetPath, called by reflection, so
        // it can read the file under assets/.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        HrxAnalytics.initialized = false;
        // Only getAssets is overridden, so the channel lookup reads this asset file while
        // everything else comes from the app.
        HrxAnalytics.init(new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        }, "abc-123", "argChannel");
        assertEquals("assetChannel", SdkConfig.channelId);
    }
}
