/*
 * Starts one background HandlerThread when the class loads and routes each message by its what
 * code. Codes 102 (event message), 104 (RecordData) and 106 (EmptyMessage) go to
 * ComponentRegistry.dispatch; 103 calls DataSubmitter.submit; and 105 hands a MessageBundle to
 * DataSubmitter.handleResponse. All posted work runs one message at a time on this thread.
 * Messages with a missing object or one of the wrong type are dropped, and so are unknown codes.
 */
package com.pingan.pad.skyeye.data.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public final class ProcessingHandler {
    private static Handler handler = null;
    private static final HandlerThread thread = new HandlerThread("SkyEyeHRXProcessingThread");
    static {
        // The thread must be started before the Handler is built, because getLooper returns a
        // looper only for a running thread.
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch ( msg.what ){
                    case 102: {
                        if (msg.obj != null && msg.obj instanceof HrxAnalytics.EventMessage) {
                            final HrxAnalytics.EventMessage data = (HrxAnalytics.EventMessage) msg.obj;
                            // Catching here stops a failing dispatch from escaping handleMessage,
                            // which would end the looper thread and leave later messages
                            // unprocessed.
                            try {
                                ComponentRegistry.getInstance().dispatch(data);
                            }
                            catch ( Throwable error ) {
                                SkyLog.logError(error);
                            }
                        }
                    }
                    break;
                    case 104: {
                        // Only RecordData objects are forwarded under 104; anything else posted
                        // with this code is ignored.
                        if (msg.obj != null && msg.obj instanceof RecordData) {
                            try {
                                ComponentRegistry.getInstance().dispatch(msg.obj);
                            }
                            catch ( Throwable error ) {
                                SkyLog.logError(error);
                            }
                        }
                    }
                    break;
                    case 103: {
                        DataSubmitter.getInstance().submit();
                    }
                    break;
                    case 105: {
                        // The cast is done only after the instanceof check, so a wrong object type
                        // never reaches handleResponse.
                        if ( msg.obj != null && msg.obj instanceof MessageBundle ) {
                            try {
                                DataSubmitter.getInstance().handleResponse((MessageBundle) msg.obj);
                            }
                            catch ( Throwable error ) {
                                SkyLog.logError(error);
                            }
                        }
                    }
                    break;
                    case 106: {
                        if (msg.obj != null && msg.obj instanceof EmptyMessage) {
                            try {
                                ComponentRegistry.getInstance().dispatch(msg.obj);
                            }
                            catch ( Throwable error ) {
                                SkyLog.logError(error);
                            }
                        }
                    }
                    break;
                    default: {}
                }
            }
        };
    }

    /**
     * Never null once the class has loaded, since the static block assigns it.
     */
    public static final Handler getHandler() {
        return handler;
    }
}
