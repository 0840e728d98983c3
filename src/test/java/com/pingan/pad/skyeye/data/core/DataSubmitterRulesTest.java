/*
 * Tests two DataSubmitter rules through its private fields. The first is how scheduleNext picks
 * the next upload time from the submit interval, the last reply time and whether a send is under
 * way. The second is that handling the same successful reply an eleventh time empties the stored
 * events of another session.
 */
package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** DataSubmitter: when the next upload is due, and the store restart after repeated uploads. */
@RunWith(RobolectricTestRunner.class)
public class DataSubmitterRulesTest {

    @Test
    public void nextUploadDelayFollowsIntervalSendingAndTimeout() throws Exception {
        Host.start();
        DataSubmitter submitter = DataSubmitter.getInstance();
        long now = System.currentTimeMillis();
        PrefStore.setLastReplyTime(now - 120000);
        PrefStore.setSubmitInterval(5);
        submitter.scheduleNext(true);
        // The expected 180000 ms matches an interval of 5 minutes (300000 ms) counted from the
        // last reply, less the 120000 ms already passed.
        assertDue(submitter, 180000);

        PrefStore.setSubmitInterval(0);
        PrefStore.setLastReplyTime(now - 30000);
        // With a send under way and no interval, the wait is a full sessionTimeout, whatever the
        // last reply time.
        ReflectionHelpers.setField(submitter, "sending", true);
        submitter.scheduleNext(true);
        assertDue(submitter, SdkConfig.sessionTimeout);

        ReflectionHelpers.setField(submitter, "sending", false);
        submitter.scheduleNext(false);
        // Not sending: sessionTimeout counts from the reply 30000 ms ago, so the delay is 30000 ms
        // shorter.
        assertDue(submitter, SdkConfig.sessionTimeout - 30000);
        // A later time does not replace the earlier one that is pending.
        PrefStore.setSubmitInterval(5);
        submitter.scheduleNext(false);
        assertDue(submitter, SdkConfig.sessionTimeout - 30000);
    }

    @Test
    public void tenUploadsOfTheSameKeysRestartTheStore() throws Exception {
        Host.start();
        SdkConfig.appKey = "123";
        SkyEyeDatabase store = SkyEyeDatabase.getInstance();
        // One event is stored under session "dev", while the reply only names session "other".
        store.saveEvent("dev", "kept", null, 1000L, null);
        DataModels.UploadBatch batch = new DataModels.UploadBatch();
        batch.complete = true;
        DataModels.UploadItem item = new DataModels.UploadItem();
        item.type = 2;
        item.session = new DataModels.SessionRecord();
        item.session.sessionId = "other";
        item.session.keys.add("app_event:900");
        batch.items.add(item);
        MessageBundle reply = new MessageBundle();
        reply.extras.putString("action", "Analytics");
        reply.extras.putInt("statusCode", 200);
        reply.body = batch;

        // The same complete 200 reply is handled ten times, and the "dev" event survives all of
        // them.
        for (int i = 0; i < 10; i++) {
            DataSubmitter.getInstance().handleResponse(reply);
        }
        assertEquals(1, Host.events("dev").size());
        // The eleventh handling of the same keys is the one that empties session "dev".
        DataSubmitter.getInstance().handleResponse(reply);
        assertEquals(0, Host.events("dev").size());
    }

    private static void assertDue(DataSubmitter submitter, long delay) {
        // nextSubmitTime is private, so it is read by reflection; 2000 ms of slack covers time
        // spent between scheduling and checking.
        long due = ReflectionHelpers.getField(submitter, "nextSubmitTime");
        long expected = System.currentTimeMillis() + delay;
        assertTrue("due in " + (due - System.currentTimeMillis()), Math.abs(due - expected) < 2000);
        // A message with what 103 must also be pending on the processing handler, so the due time
        // is backed by a queued message.
        assertTrue(ProcessingHandler.getHandler().hasMessages(103));
    }
}
