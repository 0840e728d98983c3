package com.pingan.pad.skyeye.data.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The records that SkyEyeDatabase reads and DataSubmitter uploads. An UploadBatch packs as a
 * MessagePack array of its items; each item, and each record inside it, is a map from field name
 * to value. Longs are written as decimal text by MsgPackPacker.writeLong, params maps keep only
 * their text and number values, and an error's message is its text.
 *
 *   item    {"type": 2, "session": session} or {"type": 3, "error": error}
 *   session {"sessionId", "startTime", "duration", "status", "interval", "isConnected",
 *            "activities": [activity...], "events": [event...]}
 *   activity {"name", "startTime", "duration", "refer", "params", "accountId", "accountType"}
 *   event   {"eventId", "eventLabel", "occurTime", "params", "accountId", "accountType"}
 *   error   {"errorTime", "message", "repeat", "shortHashCode", "versionCode"}
 */
final class DataModels {

    /**
     * status is 1 for a new session, 2 while it runs and 3 once it has ended. keys names the rows
     * the session carries, as "table:_id".
     */
    static final class SessionRecord implements StreamWriter {
        String sessionId;
        long startTime;
        int duration;
        int status;
        long interval;
        int isConnected;
        List<ActivityRecord> activities = new ArrayList<ActivityRecord>();
        List<EventRecord> events = new ArrayList<EventRecord>();
        HashSet<String> keys = new HashSet<String>();

        @Override
        public void writeTo(MsgPackPacker packer) throws IOException {
            packer.writeMapHeader(8);
            packer.writeString("sessionId").writeString(sessionId);
            packer.writeString("startTime").writeLong(startTime);
            packer.writeString("duration").writeInt(duration);
            packer.writeString("status").writeInt(status);
            packer.writeString("interval").writeLong(interval);
            packer.writeString("isConnected").writeInt(isConnected);
            packer.writeString("activities").writeArrayHeader(activities.size());
            for (ActivityRecord activity : activities) {
                activity.writeTo(packer);
            }
            packer.writeString("events").writeArrayHeader(events.size());
            for (EventRecord event : events) {
                event.writeTo(packer);
            }
        }
    }

    static final class ActivityRecord implements StreamWriter {
        String id;
        String name;
        long startTime;
        int duration;
        String refer;
        Map<String, Object> params;
        String accountId;
        int accountType;

        int getSize() {
            return MsgPackPacker.sizeOfString(name) + MsgPackPacker.sizeOfString(Long.toString(startTime))
                    + MsgPackPacker.sizeOfLong(duration) + MsgPackPacker.sizeOfString(refer)
                    + MsgPackPacker.sizeOfString(accountId) + MsgPackPacker.sizeOfLong(accountType);
        }

        @Override
        public void writeTo(MsgPackPacker packer) throws IOException {
            packer.writeMapHeader(7);
            packer.writeString("name").writeString(name);
            packer.writeString("startTime").writeLong(startTime);
            packer.writeString("duration").writeInt(duration);
            packer.writeString("refer").writeString(refer);
            packer.writeString("params").writeMap(params);
            packer.writeString("accountId").writeString(accountId);
            packer.writeString("accountType").writeInt(accountType);
        }
    }

    /**
     * type is 1 for an app event.
     */
    static final class EventRecord implements StreamWriter {
        int type;
        long occurTime;
        String eventId;
        String eventLabel;
        Map<String, Object> params;
        String accountId;
        int accountType;

        int getSize() {
            return MsgPackPacker.sizeOfString(Long.toString(occurTime)) + MsgPackPacker.sizeOfString(eventId)
                    + MsgPackPacker.sizeOfString(eventLabel) + MsgPackPacker.sizeOfString(accountId)
                    + MsgPackPacker.sizeOfLong(accountType);
        }

        @Override
        public void writeTo(MsgPackPacker packer) throws IOException {
            packer.writeMapHeader(6);
            packer.writeString("eventId").writeString(eventId);
            packer.writeString("eventLabel").writeString(eventLabel);
            packer.writeString("occurTime").writeLong(occurTime);
            packer.writeString("params").writeMap(params);
            packer.writeString("accountId").writeString(accountId);
            packer.writeString("accountType").writeInt(accountType);
        }
    }

    static final class ErrorRecord implements StreamWriter {
        String id;
        long errorTime;
        byte[] message;
        int repeat;
        String shortHashCode;
        String versionCode;

        int getSize() {
            return MsgPackPacker.sizeOfString(Long.toString(errorTime)) + MsgPackPacker.sizeOfBinary(message)
                    + MsgPackPacker.sizeOfLong(repeat) + MsgPackPacker.sizeOfString(shortHashCode)
                    + MsgPackPacker.sizeOfString(versionCode);
        }

        @Override
        public void writeTo(MsgPackPacker packer) throws IOException {
            packer.writeMapHeader(5);
            packer.writeString("errorTime").writeLong(errorTime);
            packer.writeString("message").writeBinary(message);
            packer.writeString("repeat").writeInt(repeat);
            packer.writeString("shortHashCode").writeString(shortHashCode);
            packer.writeString("versionCode").writeString(versionCode);
        }
    }

    /**
     * Type 2 carries a session, type 3 an ErrorRecord in data.
     */
    static final class UploadItem implements StreamWriter {
        int type;
        SessionRecord session;
        Object data;

        @Override
        public void writeTo(MsgPackPacker packer) throws IOException {
            packer.writeMapHeader(2);
            packer.writeString("type").writeInt(type);
            if (type == 2) {
                packer.writeString("session").writePackable(session);
            } else {
                packer.writeString("error").writePackable((StreamWriter) data);
            }
        }
    }

    /**
     * complete is false when records were left in the store for a later batch.
     */
    static final class UploadBatch implements StreamWriter {
        List<UploadItem> items = new ArrayList<UploadItem>();
        boolean complete;

        @Override
        public void writeTo(MsgPackPacker packer) throws IOException {
            packer.writeArrayHeader(items.size());
            for (UploadItem item : items) {
                item.writeTo(packer);
            }
        }
    }
}
