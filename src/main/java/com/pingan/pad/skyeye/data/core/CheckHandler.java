/*
 * Runs on the check thread: every message, whatever its content, triggers a config fetch on the
 * shared DataSubmitter instance.
 */
package com.pingan.pad.skyeye.data.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class CheckHandler extends Handler {
    final DataSubmitter submitter;

    CheckHandler(DataSubmitter sender, Looper looper) {
        super(looper);
        this.submitter = sender;
    }

    @Override
    public void handleMessage(Message msg) {
        DataSubmitter.triggerConfig(DataSubmitter.getInstance());
    }
}
