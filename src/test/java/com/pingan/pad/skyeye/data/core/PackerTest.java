/*
 * Checks MsgPackPacker against the MessagePack format. Each value is packed into a byte buffer
 * through a fresh packer and compared byte for byte, or it is decoded again with the standard
 * org.msgpack reader. The tests cover integer widths, string, array and map headers, and how null,
 * empty and mixed values come out. They also check that the static size helpers and
 * EventRecord.getSize agree with the bytes that are actually written. The helpers at the bottom
 * build byte arrays and test strings so that each assertion fits on one line.
 */
package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.msgpack.core.MessagePack;
import org.msgpack.value.Value;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/** MsgPackPacker: the width each value takes, read back by a standard MessagePack reader. */
public class PackerTest {

    @Test
    public void integersTakeTheNarrowestForm() throws Exception {
        // 127 fits a positive fixint in one byte, and -5 fits a negative fixint, 0xfb, which is -5
        // in two's complement.
        assertArrayEquals(bytes(0x7f), pack(p -> p.writeInt(127)));
        assertArrayEquals(bytes(0xfb), pack(p -> p.writeInt(-5)));
        // -100 falls outside the fixint range and goes to int8: 0xd0 followed by 0x9c, which is
        // 156 - 256 = -100.
        assertArrayEquals(bytes(0xd0, 0x9c), pack(p -> p.writeInt(-100)));
        assertArrayEquals(bytes(0xd1, 0xfc, 0x18), pack(p -> p.writeInt(-1000)));
        assertArrayEquals(bytes(0xd2, 0xff, 0xfe, 0x79, 0x60), pack(p -> p.writeInt(-100000)));
        // Non-negative values use the unsigned forms. 200 becomes uint8 0xcc 0xc8, 300 becomes
        // uint16 0xcd 0x012c, and 70000 = 0x11170 becomes uint32 0xce.
        assertArrayEquals(bytes(0xcc, 0xc8), pack(p -> p.writeInt(200)));
        assertArrayEquals(bytes(0xcd, 0x01, 0x2c), pack(p -> p.writeInt(300)));
        assertArrayEquals(bytes(0xce, 0x00, 0x01, 0x11, 0x70), pack(p -> p.writeInt(70000)));
        assertEquals(-100000, read(pack(p -> p.writeInt(-100000))).asIntegerValue().toInt());
        // 2^40 needs the 8-byte form, so it takes one tag byte plus 8 bytes, 9 in all. -1000 takes
        // a tag plus 2 bytes, 3 in all.
        assertEquals(9, MsgPackPacker.sizeOfLong(1L << 40));
        assertEquals(3, MsgPackPacker.sizeOfLong(-1000));
    }

    @Test
    public void headersWidenWithTheirLength() throws Exception {
        // Strings up to 31 bytes use fixstr: 0xa0 | 31 = 0xbf, with no separate length bytes.
        assertEquals(0xbf, pack(p -> p.writeString(repeat(31)))[0] & 0xff);
        // At 32 bytes this packer goes straight to the 16-bit length header 0xda. Only the first 3
        // bytes are compared, so the 32 payload bytes are left out.
        assertArrayEquals(bytes(0xda, 0x00, 0x20), head(pack(p -> p.writeString(repeat(32))), 3));
        // 65536 = 0x10000 no longer fits 16 bits, so the header becomes 0xdb plus a 4-byte
        // big-endian length.
        assertArrayEquals(bytes(0xdb, 0x00, 0x01, 0x00, 0x00), head(pack(p -> p.writeString(repeat(65536))), 5));
        // Arrays follow the same steps: fixarray 0x90 | 15 up to 15 items, then 0xdc with 2 bytes
        // of length, then 0xdd with 4 bytes once the count passes 65535.
        assertArrayEquals(bytes(0x9f), pack(p -> p.writeArrayHeader(15)));
        assertArrayEquals(bytes(0xdc, 0x00, 0x10), pack(p -> p.writeArrayHeader(16)));
        assertArrayEquals(bytes(0xdd, 0x00, 0x01, 0x00, 0x00), pack(p -> p.writeArrayHeader(65536)));
        assertArrayEquals(bytes(0xde, 0x00, 0x10), pack(p -> p.writeMapHeader(16)));
        assertArrayEquals(bytes(0xdf, 0x00, 0x01, 0x00, 0x00), pack(p -> p.writeMapHeader(65536)));
        assertEquals(repeat(65536), read(pack(p -> p.writeString(repeat(65536)))).asStringValue().asString());
        // The header sizes here match the string and array headers asserted above: 1 byte for 10,
        // 3 bytes for 300 and 5 bytes for 70000.
        assertEquals(1, MsgPackPacker.sizeOfLengthHeader(10));
        assertEquals(3, MsgPackPacker.sizeOfLengthHeader(300));
        assertEquals(5, MsgPackPacker.sizeOfLengthHeader(70000));
    }

    @Test
    public void valuesKeepTheirMeaning() throws Exception {
        // A long is written as its decimal text, so 1234 is read back as the string "1234" and not
        // as an integer.
        assertEquals("1234", read(pack(p -> p.writeLong(1234))).asStringValue().asString());
        // A null string is written as an empty string, while null binary and an empty array are
        // both written as the single nil byte 0xc0.
        assertEquals("", read(pack(p -> p.writeString(null))).asStringValue().asString());
        assertArrayEquals(bytes(0xc0), pack(p -> p.writeBinary(null)));
        assertArrayEquals(bytes(0xc0), pack(p -> p.writeArray(new Long[0])));
        assertEquals(1.5, read(pack(p -> p.writeDouble(1.5))).asFloatValue().toDouble(), 0);
        assertEquals(true, read(pack(p -> p.writeBoolean(true))).asBooleanValue().getBoolean());
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("a", "x");
        map.put("b", 3);
        map.put("c", true);
        map.put("d", null);
        Map<Value, Value> read = read(pack(p -> p.writeMap(map))).asMapValue().map();
        // Only two of the four entries survive the write. The null under "d" is one of those
        // dropped, and "b" is kept.
        assertEquals(2, read.size());
        // The int 3 in the map is read back as the float 3.0.
        assertEquals(3.0, read.get(org.msgpack.value.ValueFactory.newString("b")).asFloatValue().toDouble(), 0);
        // "é" takes 2 bytes in UTF-8, plus the 1-byte fixstr header, which gives 3.
        assertEquals("é".getBytes("UTF-8").length + 1, MsgPackPacker.sizeOfString("é"));
    }

    @Test
    public void recordSizesCountTheBytesTheirValuesTake() throws Exception {
        DataModels.EventRecord event = new DataModels.EventRecord();
        event.occurTime = 1700000000000L;
        event.eventId = repeat(20);
        event.eventLabel = "checkout";
        event.accountId = "u1";
        event.accountType = 300;
        // getSize must equal the length of packing exactly these five fields in this order, so a
        // change to the record's fields has to change both together.
        assertEquals(pack(p -> p.writeLong(event.occurTime).writeString(event.eventId).writeString(event.eventLabel)
                .writeString(event.accountId).writeInt(event.accountType)).length, event.getSize());
    }

    /**
     * Lets a test hand pack() a chain of packer calls as a lambda that may throw.
     */
    interface Write {
        void to(MsgPackPacker packer) throws Exception;
    }

    /**
     * Each call uses a new packer on a new buffer, so no bytes carry over between assertions.
     */
    private static byte[] pack(Write write) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write.to(new MsgPackPacker(out));
        return out.toByteArray();
    }

    private static Value read(byte[] packed) throws Exception {
        return MessagePack.newDefaultUnpacker(packed).unpackValue();
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits, so values written as 0x80 to 0xff turn into the
            // negative bytes Java uses for them.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private static byte[] head(byte[] bytes, int length) {
        // Cuts a packed value down to its header so that long strings can be compared by their
        // first few bytes.
        return java.util.Arrays.copyOf(bytes, length);
    }

    private static String repeat(int length) {
        // A new char array is all '\0', and the replace turns it into the requested number of 'a'
        // characters, one byte each in UTF-8.
        return new String(new char[length]).replace('\0', 'a');
    }
}
