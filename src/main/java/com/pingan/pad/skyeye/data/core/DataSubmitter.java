/*
 * Uploads stored analytics records to a collection server and decides when the next upload runs.
 * submit builds a gzip-compressed MsgPack batch and posts it as message 104 to ProcessingHandler.
 * The reply comes back through handleResponse, which marks the records uploaded, clears the
 * sending flag and may start another round at once. scheduleNext and scheduleSend work out the
 * delay from the last response time, a server-given interval and the session timeout, then post
 * message 103. A separate check thread polls a config endpoint for that interval.
 */
package com.pingan.pad.skyeye.data.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance is reached through Holder; the sending flag, nextSubmitTime and the stored
 * response time tie submit, handleResponse and the schedulers together.
 */
class DataSubmitter {
    /**
     * Session keys of the previous successful batch, compared against the next one in checkRepeat.
     */
    private HashSet<String> lastKeys = new HashSet<>();
    private String scheme;
    private String host;
    private String address;
    private Packet packet;
    private String urlSuffix;
    private final String extraInfo = null;
    /**
     * Counts consecutive successful uploads whose keys covered all of lastKeys; checkRepeat
     * flushes the store when it reaches 10.
     */
    private int repeatCount = 0;
    /**
     * Set by submit and cleared by handleResponse; while it is set, scheduleNext waits a full
     * session timeout.
     */
    private volatile boolean sending = false;
    private static InvocationListener instance = null;
    private static HandlerThread checkThread;
    private static Handler checkHandler;
    /**
     * Absolute time when the pending message 103 should fire, or -1 when none is known; submit
     * resets it because that message has just been handled.
     */
    private long nextSubmitTime = -1;
    private Random random = new Random();

    static DataSubmitter getInstance() {
        return Holder.instance;
    }

    private DataSubmitter() {
        initUrl(false);
    }

    /**
     * The thread and handler are created once and reused; a delayed message 0 is added only if
     * none is pending, so repeated calls never stack polls.
     */
    private void scheduleCheck() {
        if (checkThread == null) {
            checkThread = new HandlerThread("SkyEyeHRXCheckThread");
            checkThread.start();
            checkHandler = new CheckHandler(this, checkThread.getLooper());
        }
        if (!checkHandler.hasMessages(0)) {
            checkHandler.sendEmptyMessageDelayed(0, 1000L);
        }
    }

    /**
     * Polls the config endpoint, which is the upload URL with "msgpack" replaced by "config" and
     * always prefixed with plain "http". A positive next_time re-arms the poll that many minutes
     * later; 0 stops polling and asks for an immediate upload.
     */
    private void fetchConfig() {
        if (!NetworkTypeInfo.connected) {
            return;
        }
        initUrl(false);
        String result = HttpHelper.get("http" + this.urlSuffix.replace("msgpack", "config"), false);
        if (result != null) {
            try {
                JSONObject json = new JSONObject(result);
                int next = json.getInt("next_time");
                SkyLog.logInfo("get config next time: " + next);
                // The stored minutes become the fixed interval that scheduleNext uses.
                PrefStore.setSubmitInterval(next);
                if (next == 0) {
                    checkHandler.removeMessages(0);
                    scheduleNext(true);
                } else {
                    Message message = checkHandler.obtainMessage(0);
                    checkHandler.sendMessageDelayed(message, next * 60000);
                }
            } catch (JSONException e) {
                SkyLog.logError(e);
            }
        }
    }

    /**
     * Only replies tagged with action "Analytics" are processed, and records are marked uploaded
     * only on status 200.
     */
    synchronized void handleResponse(MessageBundle msg) {
        // Written on every reply, successful or not, because scheduleNext measures elapsed time
        // from this moment.
        PrefStore.setLastReplyTime(System.currentTimeMillis());
        boolean moreData = false;
        try {
            if (msg != null) {
                if (msg.extras != null && "Analytics".equals(String.valueOf(msg.extras.get("action")))) {
                    int code = Integer.valueOf(String.valueOf(msg.extras.get("statusCode"))).intValue();
                    if (code == 200) {
                        SkyLog.logInfo("Data submitting Succeed!");
                        DataModels.UploadBatch batch = null;
                        if (msg.body != null && (msg.body instanceof DataModels.UploadBatch)) {
                            batch = (DataModels.UploadBatch) msg.body;
                            // True when the batch was only part of the pending data, so another
                            // round should follow right away.
                            moreData = isAcceptable(batch);
                        }
                        Module service = HrxAnalytics.ServiceFactory.createService(1);
                        RecordStore.markUploaded(batch, service);
                        checkRepeat(batch);
                    } else {
                        SkyLog.logInfo("Data submitting Failed!");
                    }
                }
            }
        } catch (Throwable e) {
            SkyLog.logError(e);
        }
        SkyLog.logQuiet("Data submitting Finished!");
        // Cleared outside the first try, so an exception while processing the reply cannot leave
        // sending stuck on.
        this.sending = false;
        try {
            if (moreData) {
                // Passing true makes scheduleNext pick a zero delay unless a server interval is
                // set.
                scheduleNext(moreData);
            }
        } catch (Throwable e2) {
            SkyLog.logError(e2);
        }
    }

    /**
     * The count grows only when every key of the previous batch reappears in this one; for example
     * lastKeys {a,b} and this batch {a,b,c} adds one, while {a,c} resets to 0. An empty previous
     * set also resets.
     */
    private void checkRepeat(DataModels.UploadBatch batch) {
        if (batch == null || batch.items == null) {
            this.repeatCount = 0;
        } else {
            HashSet<String> items = collectKeys(batch);
            if (items != null && items.size() > 0 && this.lastKeys.size() > 0) {
                boolean contains = true;
                Iterator<String> it = this.lastKeys.iterator();
                while (true) {
                    if (it.hasNext()) {
                        String key = it.next();
                        if (items.contains(key)) {
                        } else {
                            contains = false;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                if (contains) {
                    this.repeatCount++;
                } else {
                    this.repeatCount = 0;
                }
            } else {
                this.repeatCount = 0;
            }
            // The same keys were uploaded too often in a row: flush the store
            if (this.repeatCount >= 10) {
                this.repeatCount = 0;
                Module service = HrxAnalytics.ServiceFactory.createService(1);
                service.recreate();
            }
            // Replaced only when the batch had items; a null batch resets the count but keeps the
            // old keys.
            this.lastKeys = items;
        }
        SkyLog.logQuiet("monitorDataRepeat: " + this.repeatCount);
    }

    /**
     * Only items of type 2 that carry a session record add keys; all other item types are skipped.
     */
    HashSet<String> collectKeys(DataModels.UploadBatch batch) {
        List<DataModels.UploadItem> items = batch.items;
        HashSet<String> allKeys = new HashSet<>();
        for (DataModels.UploadItem upItem : items) {
            switch (upItem.type) {
                case 2:
                    DataModels.SessionRecord sr = upItem.session;
                    if (sr != null) {
                        allKeys.addAll(sr.keys);
                        break;
                    } else {
                        break;
                    }
            }
        }
        return allKeys;
    }

    /**
     * True when there is a batch with items that is not marked complete, meaning more records
     * remain to send.
     */
    boolean isAcceptable(DataModels.UploadBatch batch) {
        if (batch == null || batch.items == null) {
            return false;
        }
        return !batch.complete;
    }

    /**
     * With a server interval of 5 minutes and 2 minutes since the last reply, the delay is 180000
     * ms. Without one, the delay is 0 when min is set or the session timeout has passed, and
     * otherwise whatever remains of the timeout.
     */
    synchronized void scheduleNext(boolean min) {
        long lastReplyTime = PrefStore.getLastReplyTime();
        long cur = System.currentTimeMillis();
        // Clamps the stored time to now, so a stored time in the future gives an elapsed time of 0
        // and never a negative one.
        long elapsed = cur - Math.min(lastReplyTime, cur);
        long next = 0;
        long limit = SdkConfig.sessionTimeout;
        int minute = PrefStore.getSubmitInterval();
        if (minute > 0) {
            long sec = minute * 60000;
            if (elapsed < sec) {
                next = sec - elapsed;
            }
            // Keeps the config poll running while a server interval is in force.
            scheduleCheck();
        } else if (min || elapsed >= limit) {
            next = 0;
        } else {
            next = limit - elapsed;
        }
        if (this.sending) {
            // While a send is in flight, wait a full session timeout and do not fire another
            // attempt immediately.
            next = limit;
        }
        if (next < 0) {
            next = 0;
        }
        scheduleSend(next);
    }

    /**
     * Keeps the earliest pending send. If one is due at now+60s, a request for now+10s replaces
     * it, while a request for now+120s is ignored.
     */
    private void scheduleSend(long delay) {
        long time = System.currentTimeMillis() + delay;
        Handler handler = ProcessingHandler.getHandler();
        if (this.nextSubmitTime < 0 || !handler.hasMessages(103) || this.nextSubmitTime > time) {
            Message message = Message.obtain();
            message.what = 103;
            // Removing before sending leaves at most one message 103 queued.
            handler.removeMessages(message.what);
            handler.sendMessageDelayed(message, delay);
            this.nextSubmitTime = time;
            SkyLog.logInfo("Next submitting try will be in " + (delay / 1000) + " seconds.");
        }
    }

    /**
     * Message 104 is posted on every path, even with no network or a send already in flight, and
     * the sending flag is set on every path as well. On those paths the record data keeps its
     * unset fields.
     */
    synchronized void submit() {
        this.nextSubmitTime = -1L;
        RecordData data = new RecordData();
        if (!NetworkTypeInfo.isNetworkAvailable(SdkConfig.appContext)) {
            SkyLog.logInfo("Network not connected!");
        } else if (!this.sending) {
            try {
                // initUrl must run before fillPacket, because fillPacket copies the host, address
                // and scheme that initUrl has just picked.
                initUrl(true);
                fillPacket();
                long begin = System.currentTimeMillis();
                Module service = HrxAnalytics.ServiceFactory.createService(1);
                DataModels.UploadBatch batch = RecordStore.loadRecords(service);
                SkyLog.logInfo("Prepare Package cost time : " + (System.currentTimeMillis() - begin));
                data.host = this.packet.host;
                data.address = this.packet.address;
                data.url = this.packet.url;
                data.action = "Analytics";
                data.hostClientId = this.extraInfo;
                data.extra = batch;
                // A null batch still produces a message 104, only with no payload.
                if (batch == null) {
                    SkyLog.logInfo("No new data found!");
                    data.payload = null;
                } else {
                    SkyLog.logInfo("New data found, Submitting...");
                    HashMap<String, Object> items = new HashMap<>(1);
                    items.put("entity", batch);
                    data.payload = this.packet.encode(items);
                    data.encrypted = true;
                }
            } catch (Throwable e) {
                SkyLog.logError(e);
            }
        } else {
            SkyLog.logInfo("Data is sending...");
        }
        this.sending = true;
        Message msg = Message.obtain();
        msg.obj = data;
        msg.what = 104;
        ProcessingHandler.getHandler().sendMessage(msg);
    }

    /**
     * Turns the batch found under the "entity" key into gzip-compressed MsgPack bytes, with
     * packetType set to 1.
     */
    static final class GzipEncoder extends Packet {
        GzipEncoder(String host, String address, String url) {
            this.host = host;
            this.address = address;
            this.url = url;
            this.packetType = 1;
        }

        @Override
        byte[] encode(HashMap<String, Object> map) {
            GZIPOutputStream gzip = null;
            ByteArrayOutputStream stream = null;
            try {
                stream = new ByteArrayOutputStream(1024);
                gzip = new GZIPOutputStream(stream);
                MsgPackPacker packer = new MsgPackPacker(gzip);
                // A missing, null or wrongly typed entity yields null, and so does any exception
                // during packing.
                if (!map.containsKey("entity") || map.get("entity") == null || !(map.get("entity") instanceof DataModels.UploadBatch)) {
                    return null;
                }
                packer.writePackable((DataModels.UploadBatch) map.get("entity"));
                // finish writes the gzip trailer, which must happen before the buffer is read or
                // the stream would be truncated.
                gzip.finish();
                return stream.toByteArray();
            } catch (Throwable e) {
                return null;
            } finally {
                IoUtils.closeQuietly(gzip, stream);
            }
        }
    }

    /**
     * Chooses the scheme, host and address, then builds urlSuffix from "://" onward, so callers add
     * the scheme in front. Any exception is logged and the previous values stay in place.
     * Synchronized with submit, so a config poll cannot rewrite them between its initUrl and
     * fillPacket.
     */
    private synchronized void initUrl(boolean send) {
        try {
            StringUtils.init();
            if (BuildConfig.testEnv) {
                if (SdkConfig.isHttpsEnabled()) {
                    this.scheme = "https";
                    this.host = StringCipher.decrypt(StringConfig.testHttpsHost);
                } else {
                    this.scheme = "http";
                    this.host = StringCipher.decrypt(StringConfig.testHttpHost);
                }
                SkyLog.logInfo(this.scheme + " request");
                this.address = StringCipher.decrypt(StringConfig.testAddress);
                if (send) {
                    SkyLog.logInfo("数据发送到测试环境" + (BuildConfig.intranet ? "(内网)" : ""));
                }
                if (BuildConfig.intranet) {
                    this.host = StringCipher.decrypt("FVRBRxlFV1NWFFECUldARxtGXlZeUQ8fUVxZG1VZ");
                    this.address = StringCipher.decrypt("UAEBHQYNGAUJDR5T");
                }
            } else {
                // https is used while the server's last reply allows it; otherwise http.
                if (SdkConfig.isHttpsEnabled()) {
                    this.scheme = "https";
                } else {
                    this.scheme = "http";
                }
                SkyLog.logInfo(this.scheme + " request");
                // One random index is used for both arrays, so the host and address always come
                // from the same pair.
                int random = this.random.nextInt(StringConfig.defaultKeys.length);
                this.host = StringUtils.decode(StringConfig.defaultKeys[random], StringConfig.hostDecodingKey);
                this.address = StringUtils.decode(StringConfig.fallbackKeys[random], StringConfig.hostDecodingKey);
                if (BuildConfig.intranet) {
                    this.host = StringCipher.decrypt("ABxCUlBbG1ZbWlUSQhxDVVxVGVtWXU9SXA==");
                    this.address = StringCipher.decrypt("UgEcAgYHGAIAFwJVBQ==");
                }
                if (send) {
                    SkyLog.logInfo("数据发送到生产环境" + (BuildConfig.intranet ? "(内网)" : ""));
                }
            }
            StringBuilder sb = new StringBuilder();
            // The channel is URL-encoded as UTF-8; the app key is appended as it is.
            sb.append("://").append(this.host).append("/access.php").append("?m=msgpack").append("&sdkv=").append("1.6.2.7").append("&os=android").append("&source=ty").append("&ci=").append(URLEncoder.encode(SdkConfig.getChannel(), "utf-8")).append("&ak=").append(SdkConfig.getAppKey(SdkConfig.appContext));
            this.urlSuffix = sb.toString();
        } catch (Throwable e) {
            SkyLog.logError(e);
        }
    }

    /**
     * The GzipEncoder is created once and then reused, with its endpoint fields refreshed before
     * each submit.
     */
    private void fillPacket() {
        if (this.packet == null) {
            this.packet = new GzipEncoder(null, null, null);
        }
        this.packet.host = this.host;
        this.packet.address = this.address;
        this.packet.url = this.scheme + this.urlSuffix;
    }

    static {
        // Runs once when the class loads. The contains check adds the suffix only once, so it
        // never repeats across loads.
        String sessionId = PrefStore.getSessionId();
        if (sessionId != null && !sessionId.contains("W*=(@")) {
            sessionId = sessionId + "W*=(@";
            PrefStore.setSessionId(sessionId);
        }
    }

    /**
     * Static entry point that CheckHandler uses to run fetchConfig from the check thread.
     */
    static void triggerConfig(DataSubmitter submitter) {
        submitter.fetchConfig();
    }

    /**
     * The instance is built on first use of getInstance, and building it runs initUrl(false).
     */
    static class Holder {
        public static final DataSubmitter instance = new DataSubmitter();

        Holder() {
        }
    }
}
