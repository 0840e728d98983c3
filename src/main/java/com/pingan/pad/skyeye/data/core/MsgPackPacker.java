/*
 * Writes values straight to an OutputStream in MessagePack form. Each call emits a one-byte type
 * marker, then any big-endian length or value bytes, then the payload, and returns this so calls
 * can chain. The nine-byte buffer is reused by every multi-byte item and is written out before the
 * next item fills it. Static sizeOf helpers compute byte counts without writing anything.
 * Composite writers (map, array, packable) emit a header first and then call the scalar writers,
 * so a header's count must equal the number of items that follow it.
 */
package com.pingan.pad.skyeye.data.core;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

// Message Pack packer.
class MsgPackPacker {
    /**
     * Nine bytes fit the widest fixed item: a marker plus an eight-byte double.
     */
    protected byte[] buffer;
    protected OutputStream out;

    MsgPackPacker(OutputStream stream) {
        this.buffer = new byte[9];
        this.out = stream;
    }

    MsgPackPacker writeBoolean(boolean value) throws IOException {
        if (value) {
            return this.writeTrue();
        } else {
            return this.writeFalse();
        }
    }

    static int sizeOfBoolean(boolean value) {
        return 1;
    }

    /**
     * Bytes are framed with the same header as strings, not a separate binary type; null becomes a
     * single nil byte.
     */
    MsgPackPacker writeBinary(byte[] bytes) throws IOException {
        if (bytes == null) {
            return this.writeNull();
        }
        this.writeStringHeader(bytes.length);
        return this.writeRawBytes(bytes);
    }

    /**
     * Null and empty arrays both become nil, so a reader cannot tell them apart; a null element
     * fails when it is unboxed into item.
     */
    MsgPackPacker writeArray(Long[] linkId) throws IOException {
        if (linkId == null || linkId.length == 0) {
            return this.writeNull();
        }

        this.writeArrayHeader(linkId.length);
        for (long item : linkId) {
            this.writeLong(item);
        }

        return this;
    }

    /**
     * Null counts as one nil byte; otherwise the size is the payload plus the header size from
     * sizeOfLengthHeader.
     */
    static int sizeOfBinary(byte[] bytes) {
        if (null == bytes) {
            return 1;
        }
        return bytes.length + sizeOfLengthHeader(bytes.length);
    }

    MsgPackPacker writeDouble(double value) throws IOException {
        return this.writeRawDouble(value);
    }

    static int sizeOfDouble(double value) {
        return 9;
    }

    MsgPackPacker writeFloat(float value) throws IOException {
        return this.writeRawFloat(value);
    }

    static int sizeOfFloat(float value) {
        return 5;
    }

    MsgPackPacker writeInt(int value) throws IOException {
        return this.writeIntValue(value);
    }

    /**
     * Longs go out as decimal text: 1234 becomes 0xa4 followed by the four ASCII digits, five
     * bytes in all.
     */
    MsgPackPacker writeLong(long value) throws IOException {
        return this.writeString(Long.toString(value));
    }

    MsgPackPacker writeMap(Map<String, Object> value) throws IOException {
        if (value == null) {
            return this.writeNull();
        }

        // Only String and Number values are copied, numbers as doubles; nulls, booleans and other
        // types are dropped, so the header counts only the entries actually written. For {a:"x",
        // b:3, c:true} the header says 2, and b is written as the double 3.0.
        Map<String, Object> map = new HashMap<>();
        for (String key : value.keySet()) {
            Object obj = value.get(key);
            if (obj instanceof String) {
                map.put(key, obj.toString());
            } else if (obj instanceof Number) {
                map.put(key, ((Number) obj).doubleValue());
            }
        }
        this.writeMapHeader(map.size());
        // Entries follow HashMap iteration order, not the caller's order.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            this.writeString(entry.getKey());

            if (entry.getValue() instanceof Number) {
                this.writeDouble(((Number) entry.getValue()).doubleValue());
            } else if (entry.getValue() instanceof String) {
                this.writeString(entry.getValue().toString());
            }
        }
        return this;
    }

    MsgPackPacker writePackable(StreamWriter value) throws IOException {
        if (value == null) {
            return this.writeNull();
        }
        // The StreamWriter decides what to emit; this method writes nothing around it.
        value.writeTo(this);

        return this;
    }

    MsgPackPacker writeString(String value) throws IOException {
        // Null is written as an empty string, not as nil.
        if (value == null) {
            return this.writeStringBytes("");
        }
        return this.writeStringBytes(value);
    }

    MsgPackPacker writeArrayHeader(int size) throws IOException {
        // Up to 15 items fit in the marker itself; up to 65535 items use 0xdc plus two length
        // bytes (for example, 20 gives dc 00 14); larger counts use 0xdd plus four bytes.
        if (size < (1 << 4)) {
            this.out.write((byte) (0x90 | size));
        } else if (size < (1 << 16)) {
            this.buffer[0] = (byte) 0xdc;
            this.buffer[1] = (byte) (size >> 8);
            this.buffer[2] = (byte) (size >> 0);
            this.out.write(this.buffer, 0, 3);
        } else {
            this.buffer[0] = (byte) 0xdd;
            this.buffer[1] = (byte) (size >> 24);
            this.buffer[2] = (byte) (size >> 16);
            this.buffer[3] = (byte) (size >> 8);
            this.buffer[4] = (byte) (size >> 0);
            this.out.write(this.buffer, 0, 5);
        }
        return this;
    }

    /**
     * The string header's width, as writeStringHeader writes it. Examples: 20 gives 1, 300 gives 3,
     * 70000 gives 5.
     */
    static int sizeOfLengthHeader(int length) {
        if (length < (1 << 5)) {
            return 1;
        } else if (length < (1 << 16)) {
            return 3;
        }
        return 5;
    }

    MsgPackPacker writeRawDouble(double value) throws IOException {
        this.buffer[0] = (byte) 0xcb;
        // Raw bits keep NaN payloads unchanged; the eight bytes follow the 0xcb marker, most
        // significant first.
        long v = Double.doubleToRawLongBits(value);
        this.buffer[1] = (byte) (v >> 56);
        this.buffer[2] = (byte) (v >> 48);
        this.buffer[3] = (byte) (v >> 40);
        this.buffer[4] = (byte) (v >> 32);
        this.buffer[5] = (byte) (v >> 24);
        this.buffer[6] = (byte) (v >> 16);
        this.buffer[7] = (byte) (v >> 8);
        this.buffer[8] = (byte) (v >> 0);
        this.out.write(this.buffer, 0, 9);
        return this;
    }

    /**
     * MessagePack marks false with 0xc2 and true with 0xc3, one byte with no payload.
     */
    MsgPackPacker writeFalse() throws IOException {
        this.out.write((byte) 0xc2);
        return this;
    }

    MsgPackPacker writeRawFloat(float value) throws IOException {
        this.buffer[0] = (byte) 0xca;
        int v = Float.floatToRawIntBits(value);
        this.buffer[1] = (byte) (v >> 24);
        this.buffer[2] = (byte) (v >> 16);
        this.buffer[3] = (byte) (v >> 8);
        this.buffer[4] = (byte) (v >> 0);
        this.out.write(this.buffer, 0, 5);
        return this;
    }

    MsgPackPacker writeIntValue(int value) throws IOException {
        // Values below -32 take the smallest signed form: -100 gives d0 9c, -1000 gives d1 fc 18,
        // and anything under -32768 uses d2 plus four bytes.
        if (value < -(1 << 5)) {
            if (value < -(1 << 15)) {
                this.buffer[0] = (byte) 0xd2;
                this.buffer[1] = (byte) (value >> 24);
                this.buffer[2] = (byte) (value >> 16);
                this.buffer[3] = (byte) (value >> 8);
                this.buffer[4] = (byte) (value >> 0);
                this.out.write(this.buffer, 0, 5);
            } else if (value < -(1 << 7)) {
                this.buffer[0] = (byte) 0xd1;
                this.buffer[1] = (byte) (value >> 8);
                this.buffer[2] = (byte) (value >> 0);
                this.out.write(this.buffer, 0, 3);
            } else {
                this.buffer[0] = (byte) 0xd0;
                this.buffer[1] = (byte) value;
                this.out.write(this.buffer, 0, 2);
            }
        } else if (value < (1 << 7)) {
            // Values from -32 to 127 are one byte holding the value itself, which MessagePack
            // reads as a fixint; for example, -5 is written as 0xfb.
            this.out.write((byte) value);
        } else if (value < (1 << 8)) {
            // Larger positive values use the unsigned forms: 200 gives cc c8, 300 gives cd 01 2c,
            // 70000 gives ce 00 01 11 70.
            this.buffer[0] = (byte) 0xcc;
            this.buffer[1] = (byte) value;
            this.out.write(this.buffer, 0, 2);
        } else if (value < (1 << 16)) {
            this.buffer[0] = (byte) 0xcd;
            this.buffer[1] = (byte) (value >> 8);
            this.buffer[2] = (byte) (value >> 0);
            this.out.write(this.buffer, 0, 3);
        } else {
            this.buffer[0] = (byte) 0xce;
            this.buffer[1] = (byte) (value >> 24);
            this.buffer[2] = (byte) (value >> 16);
            this.buffer[3] = (byte) (value >> 8);
            this.buffer[4] = (byte) (value >> 0);
            this.out.write(this.buffer, 0, 5);
        }
        return this;
    }

    /**
     * Returns the marker plus payload bytes for the narrowest integer form of value; for example,
     * 100 gives 1, 200 gives 2, -1000 gives 3, and 1L << 40 gives 9.
     */
    static int sizeOfLong(long value) {
        if (value < -(1 << 5)) {
            if (value < -(1 << 15)) {
                // -(1 << 31) is the int minimum itself, so only longs below it need the eight-byte
                // form.
                if (value < -(1 << 31)) {
                    return 1 + 8;
                } else {
                    return 1 + 4;
                }
            } else if (value < -(1 << 7)) {
                return 1 + 2;
            } else {
                return 1 + 1;
            }
        }
        if (value < (1 << 7)) {
            return 1;
        } else if (value < (1 << 16)) {
            if (value < (1 << 8)) {
                return 1 + 1;
            } else {
                return 1 + 2;
            }
        } else if (value < (1L << 32)) {
            return 1 + 4;
        } else {
            return 1 + 8;
        }
    }

    MsgPackPacker writeMapHeader(int n)
            throws IOException {
        // Uses the same three widths as arrays, with 0x80 as the fixmap base and 0xde and 0xdf for
        // the wider forms; n counts key-value pairs.
        if (n < (1 << 4)) {
            this.out.write((byte) (0x80 | n));
        } else if (n < (1 << 16)) {
            this.buffer[0] = (byte) 0xde;
            this.buffer[1] = (byte) (n >> 8);
            this.buffer[2] = (byte) (n >> 0);
            this.out.write(this.buffer, 0, 3);
        } else {
            this.buffer[0] = (byte) 0xdf;
            this.buffer[1] = (byte) (n >> 24);
            this.buffer[2] = (byte) (n >> 16);
            this.buffer[3] = (byte) (n >> 8);
            this.buffer[4] = (byte) (n >> 0);
            this.out.write(this.buffer, 0, 5);
        }
        return this;
    }

    MsgPackPacker writeNull() throws IOException {
        this.out.write((byte) 0xc0);
        return this;
    }

    MsgPackPacker writeStringHeader(int length) throws IOException {
        // The length is in bytes, not characters; up to 31 bytes fit in the marker, so "hello"
        // gives 0xa5.
        if (length < (1 << 5)) {
            this.out.write((byte) (0xa0 | length));
        } else if (length < (1 << 16)) {
            this.buffer[0] = (byte) 0xda;
            this.buffer[1] = (byte) (length >> 8);
            this.buffer[2] = (byte) (length >> 0);
            this.out.write(this.buffer, 0, 3);
        } else {
            this.buffer[0] = (byte) 0xdb;
            this.buffer[1] = (byte) (length >> 24);
            this.buffer[2] = (byte) (length >> 16);
            this.buffer[3] = (byte) (length >> 8);
            this.buffer[4] = (byte) (length >> 0);
            this.out.write(this.buffer, 0, 5);
        }
        return this;
    }

    MsgPackPacker writeRawBytes(byte[] bytes) throws IOException {
        this.out.write(bytes);
        return this;
    }

    MsgPackPacker writeStringBytes(String value) throws IOException {
        byte[] bytes;
        // UnsupportedEncodingException is an IOException, so the declared throws covers it; "é"
        // encodes to two bytes and gets the header 0xa2.
        bytes = value.getBytes("UTF-8");
        this.writeStringHeader(bytes.length);
        return this.writeRawBytes(bytes);
    }

    static int sizeOfString(String value) {
        int size;
        // A null value throws inside the try; writeString writes it as the one-byte empty string.
        try {
            byte[] bytes = value.getBytes("UTF-8");
            size = bytes.length + sizeOfLengthHeader(bytes.length);
        } catch (Exception e) {
            size = 1;
        }
        return size;
    }

    MsgPackPacker writeTrue() throws IOException {
        this.out.write((byte) 0xc3);
        return this;
    }
}
