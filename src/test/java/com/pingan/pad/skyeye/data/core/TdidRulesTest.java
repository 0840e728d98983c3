/*
 * Exercises the two stored copies of a device id that TdidManager keeps, one in a file and one in
 * shared preferences. When only one copy has the accepted form, that copy is returned and written
 * over the other. When both are valid and differ, the prefs copy wins and replaces the file's. The
 * second test shows DeviceIdentifier issuing a new id once the stored install time no longer
 * matches.
 */
package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device id rules: which stored copy of an id is taken, and when the device counts as changed. */
@RunWith(RobolectricTestRunner.class)
public class TdidRulesTest {

    @Test
    public void strictCopyWinsAndIsWrittenToTheOtherCopy() throws Exception {
        Application app = Host.start();
        SdkConfig.appContext = app;
        // A digit followed by an encodeValue result is a form resolveTdid accepts; "not an id",
        // written to prefs, is not, so the file copy wins.
        String good = "5" + StringUtils.encodeValue("a");
        TdidManager.writeTdidFile(app, ".cookie", good, false);
        TdidManager.saveToPrefs(app, "SkyEyeHRX_tdid", "key", "not an id");
        assertEquals(good, TdidManager.resolveTdid(app, ".cookie", "key"));
        assertEquals(good, TdidManager.readPrefValue(app, "SkyEyeHRX_tdid", "key"));

        String other = "6" + StringUtils.encodeValue("b");
        // Now both copies are valid and differ; the prefs value is returned and also copied into
        // the file.
        TdidManager.saveToPrefs(app, "SkyEyeHRX_tdid", "key", other);
        assertEquals(other, TdidManager.resolveTdid(app, ".cookie", "key"));
        assertEquals(other, TdidManager.readTdidFile(app, ".cookie", false));

        TdidManager.saveToPrefs(app, "SkyEyeHRX_tdid", "empty", "");
        // No ".none" file was written and the prefs value is empty, and resolveTdid returns null
        // for this pair.
        assertNull(TdidManager.resolveTdid(app, ".none", "empty"));
    }

    @Test
    public void deviceChangesWithTheStoredModelOrInstallTime() throws Exception {
        Application app = Host.start();
        SdkConfig.appContext = app;
        String id = "9" + StringUtils.encodeValue("c");
        // The first look stores the current model and install time.
        DeviceIdentifier.cachedDeviceId = null;
        TdidManager.storeTdid(app, ".tcookieid_SkyEyeHRX", StringConfig.deviceIdPrefKey, id);
        assertEquals(id, DeviceIdentifier.getDeviceCookieId(app));
        assertEquals(StringUtils.encodeValue(SystemInfo.getModelName()), TdidManager.getModel(app));
        assertEquals(StringUtils.encodeValue("" + PackageInfoCache.getInstance().getFirstInstallTime(app)),
                TdidManager.readInstallTime(app));

        DeviceIdentifier.cachedDeviceId = null;
        // An install time of encoded "1" differs from the one stored on the first look, so the
        // next call treats the device as changed.
        PrefStore.setFirstInstallTime(StringUtils.encodeValue("1"));
        assertFalse(id.equals(DeviceIdentifier.getDeviceCookieId(app)));
        // The replacement id keeps the accepted form: one digit then 32 lowercase hex characters.
        assertTrue(DeviceIdentifier.getDeviceCookieId(app).matches("[0-9][0-9a-f]{32}"));
    }
}
