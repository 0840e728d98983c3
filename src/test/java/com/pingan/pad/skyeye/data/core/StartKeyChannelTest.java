package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job 1: where the app key and the channel come from. */
@RunWith(RobolectricTestRunner.class)
public class StartKeyChannelTest {

    @Test
    public void keyAndChannelFollowTheirPrecedence() throws Exception {
        Application app = Host.start();
        HrxAnalytics.init(app, "abc-123", null);
        assertEquals("123", SdkConfig.appKey);
        assertEquals("Default", SdkConfig.channelId);

        Bundle metaData = new Bundle();
        metaData.putString("HRX_APP_ID", "meta-456");
        metaData.putString("hrx_channel_id", "metaChannel");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        HrxAnalytics.initialized = false;
        HrxAnalytics.init(app, "abc-123", "argChannel");
        assertEquals("456", SdkConfig.appKey);
        assertEquals("metaChannel", SdkConfig.channelId);
        // Stored for a later start that is given no key.
        assertEquals("456", PrefStore.getProfileEntry());
    }
}
