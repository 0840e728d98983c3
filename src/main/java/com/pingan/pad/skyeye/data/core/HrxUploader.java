/*
 * Uploads queued RecordData on one dedicated background thread and reports every outcome to
 * ProcessingHandler as a what-105 message carrying a MessageBundle. enqueue posts each record to a
 * Handler bound to that thread. For a record without a payload, the handler only reports an empty
 * result. Otherwise it calls upload, which deflates unencrypted payloads, encodes them, tags the
 * URL with a CRC, sends them through HttpHelper and stores the settings in the server's JSON
 * reply.
 */
package com.pingan.pad.skyeye.data.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONObject;

final class HrxUploader extends AsyncSender<RecordData> {

    /**
     * Reused for every upload. Only upload touches it, and upload runs only on the handler thread,
     * so calls never overlap.
     */
    private final CRC32 crc = new CRC32();

    private final HandlerThread thread = new HandlerThread("SkyEyeHRXNetWorkThread");

    /**
     * Assigned once in the static initializer to a Handler on the thread's looper. enqueue depends
     * on it already being set.
     */
    private Handler handler = null;

    /**
     * Returns a singleton instance of this class.
     *
     * @return The shared instance.
     */
    public static HrxUploader getInstance() {
        return InstanceHolder.instance;
    }

    static {
        // Runs once at class initialization. A registration failure is logged and ignored. The
        // thread must be started before getLooper is called below, because the handler is bound to
        // that looper.
        try {
            ComponentRegistry.getInstance().register(HrxUploader.getInstance());
        } catch (Throwable e) {
            SkyLog.logError(e);
        }
        HrxUploader.getInstance().thread.start();
        HrxUploader.getInstance().handler = new Handler(HrxUploader.getInstance().thread.getLooper()) {
            public void handleMessage(Message msg) {
                try {
                    if (msg.obj != null && msg.obj instanceof RecordData) {
                        RecordData recordData = (RecordData) msg.obj;
                        int retryCount = recordData.retryCount;

                        // A record with no payload is only acknowledged: an empty bundle is posted
                        // and no request is made.
                        if (recordData.payload == null) {
                            HrxUploader.getInstance().postEmptyResult();
                        } else {
                            HrxAnalytics.pageEventSent = false;
                            HrxUploader.getInstance().upload(recordData.url, recordData.address, recordData.host,recordData.hostClientId,recordData.payload, recordData.extra, retryCount, recordData.encrypted,recordData.action);
                        }
                    } else {
                        // Any other message object is also answered with an empty result, so the
                        // receiver still gets a 105 message.
                        HrxUploader.getInstance().postEmptyResult();
                    }
                } catch (Throwable e) {
                    SkyLog.logError(e);
                }
            }
        };
    }

    @Override
    public void enqueue(final RecordData recordData) {
        scheduleMessage(recordData);
    }

    private void scheduleMessage(RecordData recordData) {

        Message msg = new Message();
        msg.obj = recordData;
        // Records without a payload are delayed 200 ms, while others are delivered at once. Either
        // way they are handled one at a time on the upload thread.
        int timeOut = 0;
        if( recordData.payload == null ){
            timeOut = 200;
        }
        handler.sendMessageDelayed(msg,timeOut);

    }

    private final void postEmptyResult() {
        try {
            Message msg = Message.obtain();
            // This is the same code upload posts, here with a fresh bundle whose extras and body
            // are left unset.
            msg.what = 105;
            msg.obj = new MessageBundle();

            ProcessingHandler.getHandler().sendMessage(msg);
        } catch (Throwable e) {
            SkyLog.logError(e);
        }
    }

    private final void upload(final String url, final String address, final String host,final String hostClientId, final byte[] content,
                              final Object extra, final int retryCount, boolean encrypted, String action) {
        // Created before the try so the final report still goes out if compression, sending or
        // response parsing throws.
        final MessageBundle msgBundle = new MessageBundle();

        try {
            byte[] data = content;
            // Encrypted payloads are sent as given, and the rest are deflated first. If
            // compression fails it returns null, and the length check below skips the send.
            if (!encrypted) {
                data = compress(data);
            }


            if (data != null && data.length > 0) {
                data = StringUtils.encode(data, StringConfig.uploadEncodingKey);

                // The reset is needed because the shared CRC32 would otherwise accumulate across
                // uploads. The checksum covers the encoded bytes that are sent; a value of 255,
                // for example, appends "&crc=ff".
                crc.reset();
                crc.update(data);
                String urlp = null;

                if (retryCount == 0) {

                   urlp = url + "&crc=" + Long.toHexString(crc.getValue());
                } else {
                    urlp = url + "&crc=" + Long.toHexString(crc.getValue());
                }
                long beginTime = System.currentTimeMillis();
                HttpHelper.Response ret = HttpHelper.send(SdkConfig.appContext, host, address, urlp, hostClientId,
                                                          data);
                long updaterTime =System.currentTimeMillis();
                SkyLog.logInfo("POST data size: " + data.length + " cost time: "+ (updaterTime - beginTime));

                SdkConfig.lastBackgroundTime = SystemClock.elapsedRealtime();
                // The bundle is filled before the body is parsed, so a reply that is not valid
                // JSON still reports the status code, body, action key, extra and retry count.
                msgBundle.extras.putInt("statusCode", ret.responseCode);
                msgBundle.extras.putString("responseMsg", ret.body);
                msgBundle.extras.putString("action", action);
                msgBundle.body = extra;
                msgBundle.code = retryCount;

                // 600 marks a failed request without a server response
                if (ret.responseCode != 600){
                    // getInt throws when up_to_where or next_time is missing, and then none of the
                    // three values is stored. A missing https falls back to 0 through optInt.
                    JSONObject srresult = new JSONObject(ret.body);
                    int upToWhere = srresult.getInt("up_to_where");

                    int https = srresult.optInt("https");

                    int next_time = srresult.getInt("next_time");

                    SkyLog.logInfo("next time: " + next_time+ " "+ upToWhere);

                    PrefStore.setUpToWhere( upToWhere );

                    SdkConfig.setHttpsState( https);

                    PrefStore.setSubmitInterval( next_time );

                }
            }

        } catch (Throwable e) {
            SkyLog.logError(e);
        }

        // Runs whether or not the upload worked, so a 105 message is attempted for every record
        // that reached upload.
        try {
            Message msg = Message.obtain();
            msg.what = 105;
            msg.obj = msgBundle;

            ProcessingHandler.getHandler().sendMessage(msg);
        } catch (Throwable e) {
            SkyLog.logError(e);
        }


    }

    private final byte[] compress(byte[] unCompressedData) {
        ByteArrayOutputStream compressedData = null;
        Deflater compresser = null;
        try {
            // Deflates at the highest level and drains output in 1024-byte chunks until finish has
            // flushed everything. The output stream starts sized to the input length.
            compresser = new Deflater(Deflater.BEST_COMPRESSION);
            compresser.setInput(unCompressedData);
            compressedData = new ByteArrayOutputStream(unCompressedData.length);
            compresser.finish();
            byte[] buffer = new byte[1024];
            while (!compresser.finished()) {
                int byteCount = compresser.deflate(buffer);
                compressedData.write(buffer, 0, byteCount);
            }

            return compressedData.toByteArray();
        } catch (Throwable e) {
            SkyLog.logError(e);
        } finally {
            IoUtils.closeQuietly(compressedData);
            if (compresser != null) {
                compresser.end();
            }
        }

        // Reached only after an exception, so callers see null and skip the send.
        return null;
    }

    /**
     * Holder idiom: the instance is created on first access through getInstance.
     */
    static class InstanceHolder {
        public static final HrxUploader instance = new HrxUploader();
    }
}
