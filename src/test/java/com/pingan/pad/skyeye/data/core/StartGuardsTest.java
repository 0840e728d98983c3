/*
 * Checks two start-up guards in ActivityTracker.init. A crawler that throws on every start is
 * counted, and once five crashes are recorded the sixth init skips it. An init insert refused by
 * the content provider is sent once more, and events then flow again. The test provider counts
 * init inserts so the retry can be asserted.
 */
package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** A crawler that crashes every start is skipped after five, and a refused init is sent once more. */
@RunWith(RobolectricTestRunner.class)
public class StartGuardsTest {

    /** The app's provider, refusing the first init it is handed. */
    public static class InitFailsOnceProvider extends SkyEyeContentProvider {
        /**
         * Static, so the count is shared by every provider instance the test creates.
         */
        static int inits;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The counter only moves for init paths. The post-increment makes only the first one
            // throw.
            if (uri.getPath().endsWith("/init") && inits++ == 0) {
                throw new IllegalStateException("not ready");
            }
            return super.insert(uri, values);
        }
    }

    @Test
    public void crashingStartsAreCountedAndARefusedInitIsRetriedOnce() throws Exception {
        Application app = Host.start();
        Robolectric.setupContentProvider(InitFailsOnceProvider.class, HrxConstants.getContentProviderAuthority(app));
        // The crawler singleton is swapped through reflection for one whose startProvider always
        // throws.
        ReflectionHelpers.setStaticField(CrawlerProvider.class, "instance", new Crawler() {
            @Override
            public void init() {
            }

            @Override
            public void startProvider(Context context, String appId) {
                throw new IllegalStateException("crawler crashed");
            }
        });
        ActivityTracker tracker = ActivityTracker.getInstance();
        for (int start = 1; start <= 5; start++) {
            tracker.init(app, "abc-123", "store");
            // Each failing start raises the stored crash count by one, and init does not throw.
            assertEquals(start, PrefStore.getCrashCount(app));
        }

        // The sixth start skips the crawler and sends init, which the provider refuses.
        tracker.init(app, "abc-123", "store");
        Host.drain();
        tracker.trackEventWithLabel(app, "first", null, null);
        Host.drain();
        tracker.trackEventWithLabel(app, "second", null, null);
        // The second event shows that the init refused earlier was sent again.
        Host.await("events after the retried init", () -> Host.event("second") != null);
        // One refused insert plus one retry makes two init inserts, no more.
        assertEquals(2, InitFailsOnceProvider.inits);
    }
}
