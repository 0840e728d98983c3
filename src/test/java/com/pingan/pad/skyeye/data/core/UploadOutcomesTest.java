/*
 * Drives DataSubmitter against a CollectorServer through three outcomes. A reply with https 0
 * moves the next post to http, and a 503 reply keeps the posted rows in the store. A round with no
 * usable network posts nothing, and once the network is back the kept event is uploaded over http
 * and deleted. The last reply time is read before each forced round so the test can wait until
 * that round has finished.
 */
package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import collector.CollectorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** An https of 0 moves later posts to http; a refused post or no network keeps the rows for a later round. */
@RunWith(RobolectricTestRunner.class)
public class UploadOutcomesTest {

    @Test
    public void httpsZeroSwitchesToHttpAndRefusedRowsAreSentLater() throws Exception {
        CollectorServer collector = Host.startCollector();
        collector.https = 0;
        ActivityTracker tracker = Host.startSdk();
        tracker.trackEventWithLabel(Host.app, "first", null, null);
        Host.await("first upload", () -> Host.receivedEvent(collector, "first") != null);
        // The first post went out over https, and its reply carried https 0; waiting for that
        // reply makes sure it is applied before the next round.
        Host.awaitReply(0);
        assertEquals("https", collector.posts.get(0));
        // The row is gone because the collector took it and answered with how many items it used.
        assertNull(Host.event("first"));

        collector.status = 503;
        tracker.trackEventWithLabel(Host.app, "second", null, null);
        Host.await("second stored", () -> Host.event("second") != null);
        long replied = PrefStore.getLastReplyTime();
        // Forcing a round and then waiting for the reply time to pass the saved value makes the
        // refused post finish before the checks below.
        DataSubmitter.getInstance().scheduleNext(true);
        Host.awaitReply(replied);
        assertEquals("http", collector.posts.get(1));
        assertNotNull("refused rows are kept", Host.event("second"));

        // No network: nothing is posted and the rows wait.
        collector.status = 200;
        ConnectivityManager connectivity = (ConnectivityManager) Host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities online = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        // Capabilities with nothing set leave no usable network, so this round sends nothing and
        // posts stays at two entries.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        replied = PrefStore.getLastReplyTime();
        DataSubmitter.getInstance().scheduleNext(true);
        Host.awaitReply(replied);
        assertEquals(2, collector.posts.size());
        assertNotNull(Host.event("second"));

        // Restoring the capabilities saved earlier lets the next forced round post the kept row.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        DataSubmitter.getInstance().scheduleNext(true);
        Host.await("second upload", () -> Host.receivedEvent(collector, "second") != null);
        Host.await("second deleted", () -> Host.event("second") == null);
        // Index 1 is the second taken batch: the refused 503 post was added to posts but never to
        // batches.
        assertEquals("http", collector.batches.get(1).get("scheme"));
        collector.close();
    }
}
