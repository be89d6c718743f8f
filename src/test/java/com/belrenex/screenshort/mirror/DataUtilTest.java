/*
 * Exercises DataUtil's encoders and decoders and FlagData frames by round-tripping values through
 * byte streams, byte arrays and a newline-separated StringBuffer. Stream writes put a 4-byte
 * big-endian length before each value, which the readers check, so wrong lengths, negative or
 * oversized byte counts and truncated input each raise IOException. The tests share no state; each
 * builds its own input, and the in helper makes a stream from int literals.
 */
package com.belrenex.screenshort.mirror;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** DataUtil / FlagData values round-trip, and bad lengths are refused as their comments say. */
public class DataUtilTest {

    /**
     * Taking ints lets bytes such as 0xFF be written without casts; the cast keeps only the low 8
     * bits of each.
     */
    private static InputStream in(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        return new ByteArrayInputStream(data);
    }

    @Test
    public void streamValuesRoundTrip() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The reads below follow the same order, each consuming exactly what its writer produced.
        DataUtil.writeInt(out, 258);
        DataUtil.writeLong(out, Long.MIN_VALUE + 0xFF);
        DataUtil.writeShort(out, (short) -2);
        DataUtil.writeFloat(out, -1.5f);
        DataUtil.writeDouble(out, Math.PI);
        DataUtil.writeString(out, "投屏");
        // null is written so that it reads back as an empty string, and a null byte array reads
        // back as an empty array.
        DataUtil.writeString(out, null);
        DataUtil.writeBytes(out, new byte[]{1, -1});
        DataUtil.writeBytes(out, null);
        // The bytes of a FlagData boolean frame are read by DataUtil.readBoolean, so the two share
        // one layout.
        out.write(FlagData.writeBoolean(true).toBytes());
        // These writers give bare values with no length prefix, read back by the matching
        // FromStream readers.
        DataUtil.writeIntToStream(out, -7);
        DataUtil.writeLongToStream(out, 0x8000000000000001L);
        DataUtil.writeShortToStream(out, Short.MIN_VALUE);
        // writeToBuffer appends values separated by newlines; writeBuffer puts the buffer on the
        // stream so readStringBuffer can restore it.
        StringBuffer sb = new StringBuffer();
        DataUtil.writeToBuffer(sb, 12);
        DataUtil.writeToBuffer(sb, 65);
        DataUtil.writeToBuffer(sb, true);
        DataUtil.writeBuffer(out, sb);
        // The first 8 bytes are the int 258: the length prefix 0,0,0,4, then 258 = 0x0102
        // big-endian as 0,0,1,2.
        assertArrayEquals(new byte[]{0, 0, 0, 4, 0, 0, 1, 2}, Arrays.copyOf(out.toByteArray(), 8));

        InputStream is = new ByteArrayInputStream(out.toByteArray());
        assertEquals(258, DataUtil.readInt(is));
        assertEquals(Long.MIN_VALUE + 0xFF, DataUtil.readLong(is));
        assertEquals(-2, DataUtil.readShort(is));
        assertEquals(-1.5f, DataUtil.readFloat(is), 0);
        assertEquals(Math.PI, DataUtil.readDouble(is), 0);
        assertEquals("投屏", DataUtil.readString(is));
        assertEquals("", DataUtil.readString(is));
        assertArrayEquals(new byte[]{1, -1}, DataUtil.readBytes(is));
        assertArrayEquals(new byte[0], DataUtil.readBytes(is));
        assertTrue(DataUtil.readBoolean(is));
        assertEquals(-7, DataUtil.readIntFromStream(is));
        assertEquals(0x8000000000000001L, DataUtil.readLongFromStream(is));
        assertEquals(Short.MIN_VALUE, DataUtil.readShortFromStream(is));
        StringBuffer read = DataUtil.readStringBuffer(is);
        assertEquals("12\n65\ntrue", read.toString());
        // readInt and readChar consume from the front of the buffer; 65 read as a char is 'A'.
        assertEquals(12, DataUtil.readInt(read));
        assertEquals('A', DataUtil.readChar(read));
        // the last value has no separator after it
        assertTrue(DataUtil.readBoolean(read));
    }

    @Test
    public void arrayValuesRoundTrip() throws IOException {
        // The offsets pack values back to back: int 0-3, long 4-11, short 12-13, float 14-17,
        // double 18-25, boolean 26, byte 27, a one-byte char at 28, the string from 29 and the
        // bytes from 33.
        byte[] b = new byte[40];
        DataUtil.writeInteger(b, 0, -3);
        DataUtil.writeLong(b, 4, -4L << 40);
        DataUtil.writeShort(b, 12, (short) -5);
        DataUtil.writeFloat(b, 14, 2.5f);
        DataUtil.writeDouble(b, 18, -0.125);
        DataUtil.writeBoolean(b, 26, true);
        DataUtil.writeByte(b, 27, (byte) -6);
        DataUtil.writeChar(b, 28, 'z');
        // 中 takes 3 bytes in UTF-8 and a takes 1, so the string fills 29-32 and is read back with
        // length 4.
        DataUtil.writeString(b, 29, "中a");
        DataUtil.writeBytes(b, 33, new byte[]{9, 8});
        assertEquals(-3, DataUtil.readInteger(b, 0));
        assertEquals(-4L << 40, DataUtil.readLong(b, 4));
        assertEquals(-5, DataUtil.readShort(b, 12));
        assertEquals(2.5f, DataUtil.readFloat(b, 14), 0);
        assertEquals(-0.125, DataUtil.readDouble(b, 18), 0);
        assertTrue(DataUtil.readBoolean(b, 26));
        assertEquals(-6, DataUtil.readByte(b, 27));
        assertEquals('z', DataUtil.readChar(b, 28));
        assertEquals("中a", DataUtil.readString(b, 29, 4));
        assertArrayEquals(new byte[]{9, 8}, DataUtil.readBytes(b, 33, 2));
        // intToBytes and longToBytes produce the same byte order as the array writers.
        assertArrayEquals(DataUtil.intToBytes(-3), Arrays.copyOfRange(b, 0, 4));
        assertArrayEquals(DataUtil.longToBytes(-4L << 40), Arrays.copyOfRange(b, 4, 12));

        // createBytes parses a frame produced by toBytes and exposes its value through a typed
        // getter.
        FlagData flag = FlagData.createBytes(FlagData.writeDouble(-0.125).toBytes());
        assertEquals(-0.125, flag.getDouble(), 0);
        assertEquals(300, FlagData.createBytes(FlagData.writeInteger(300).toBytes()).getInteger());
    }

    @Test
    public void badLengthsAreRefused() {
        // Each typed reader checks the prefix against the value's size: int and float need 4,
        // short 2, long and double 8, boolean 1, so the prefixes 5, 3, 9, 9, 5 and 2 are refused.
        assertThrows(IOException.class, () -> DataUtil.readInt(in(0, 0, 0, 5, 1, 2, 3, 4, 5)));
        assertThrows(IOException.class, () -> DataUtil.readShort(in(0, 0, 0, 3, 1, 2, 3)));
        assertThrows(IOException.class, () -> DataUtil.readLong(in(0, 0, 0, 9)));
        assertThrows(IOException.class, () -> DataUtil.readDouble(in(0, 0, 0, 9)));
        assertThrows(IOException.class, () -> DataUtil.readFloat(in(0, 0, 0, 5)));
        assertThrows(IOException.class, () -> DataUtil.readBoolean(in(0, 0, 0, 2, 1, 1)));
        // negative, over 100 MB, and longer than what follows
        assertThrows(IOException.class, () -> DataUtil.readBytes(in(0xFF, 0xFF, 0xFF, 0xFF)));
        // 0x06400001 is 104857601, one more than 100 * 1024 * 1024.
        assertThrows(IOException.class, () -> DataUtil.readBytes(in(0x06, 0x40, 0, 1)));
        // Prefix 3 with only one byte after it.
        assertThrows(IOException.class, () -> DataUtil.readString(in(0, 0, 0, 3, 'a')));
        // a length prefix or a bare value cut short
        assertThrows(IOException.class, () -> DataUtil.readString(in(0, 0)));
        assertThrows(IOException.class, () -> DataUtil.readIntData(in(0, 0, 1)));
        // Bare values need 4, 8 and 2 bytes; only 3, 7 and 1 are given.
        assertThrows(IOException.class, () -> DataUtil.readIntFromStream(in(1, 2, 3)));
        assertThrows(IOException.class, () -> DataUtil.readLongFromStream(in(1, 2, 3, 4, 5, 6, 7)));
        assertThrows(IOException.class, () -> DataUtil.readShortFromStream(in(1)));
        // a frame needs its header
        assertThrows(IOException.class, () -> FlagData.createBytes(new byte[3]));
        assertThrows(IOException.class, () -> FlagData.createBytes(null));
    }

    @Test
    public void splitAndJoin() {
        // Unlike String.split, trailing empty pieces are kept, matches are taken left to right
        // without overlap, an empty separator leaves the string whole, and null input gives null.
        assertArrayEquals(new String[]{"a", "", "b", ""}, DataUtil.split("a,,b,", ","));
        assertArrayEquals(new String[]{"", "a"}, DataUtil.split("aaa", "aa"));
        assertArrayEquals(new String[]{"a.b"}, DataUtil.split("a.b", ""));
        assertNull(DataUtil.split(null, ","));
        // join uses each element's string form, and an empty first element still gets its
        // separator after it.
        assertEquals("1-2-3", DataUtil.join("-", Arrays.asList(1, 2, 3)));
        assertEquals(",b", DataUtil.join(",", Arrays.asList("", "b")));
    }

    @Test
    public void valuesReadWholeFromAStreamThatDeliversChunks() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataUtil.writeBytes(out, new byte[1000]);
        DataUtil.writeString(out, "投屏投屏");
        DataUtil.writeLong(out, -9L);
        DataUtil.writeIntToStream(out, 77);
        // as a socket gives a large transfer: at most 3 bytes a read
        InputStream is = new ByteArrayInputStream(out.toByteArray()) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 3));
            }
        };
        assertArrayEquals(new byte[1000], DataUtil.readBytes(is));
        assertEquals("投屏投屏", DataUtil.readString(is));
        assertEquals(-9L, DataUtil.readLong(is));
        assertEquals(77, DataUtil.readIntFromStream(is));
    }

    @Test
    public void framesGiveTheirPayloadAndMayBeEmpty() throws IOException {
        // Frames around empty payloads parse back to an empty array or string rather than being
        // refused as too short.
        assertArrayEquals(new byte[]{5, 6}, FlagData.createBytes(FlagData.writeBytes(new byte[]{5, 6}).toBytes()).getBytes());
        assertEquals("投屏", FlagData.createBytes(FlagData.writeUTF8String("投屏").toBytes()).getUTF8String());
        assertArrayEquals(new byte[0], FlagData.createBytes(FlagData.writeBytes(new byte[0]).toBytes()).getBytes());
        assertEquals("", FlagData.createBytes(FlagData.writeUTF8String("").toBytes()).getUTF8String());
    }
}
