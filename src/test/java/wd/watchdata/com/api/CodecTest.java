/*
 * Pins down the byte order and ranges of the XOR checksum, the big-endian BytesToInt and
 * ByteUtils.
 */
package wd.watchdata.com.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.util.codec.BytesToInt;
import app.util.codec.HexUtils;

import org.junit.Test;

/** The codecs the framing and the command builders rest on. */
public class CodecTest {

    @Test
    public void xorChecksumFoldsTheRangeWithAA() {
        byte[] data = {0x55, 0x13, 0x01, 0x02, 0x40};
        // 0x13 ^ 0x01 ^ 0x02 is 0x10, and with 0xAA that gives 0xBA. The single byte 0x55 gives
        // 0xFF.
        assertEquals(0x13 ^ 0x01 ^ 0x02 ^ 0xAA, HexUtils.xorChecksum(data, 1, 3));
        assertEquals(0x55 ^ 0xAA, HexUtils.xorChecksum(data, 0, 1));
    }

    @Test
    public void bytesToIntReadsBigEndianCounts() {
        byte[] data = {0x12, 0x34, (byte) 0xFE, 0x78};
        // 0xFE is read without sign extension.
        assertEquals(0x1234FE, BytesToInt.bytesToInt(data, 0, 3));
        assertEquals(0xFE78, BytesToInt.bytesToInt(data, 2, 2));
    }

    @Test
    public void byteUtilsByteOrder() {
        // ByteUtils writes shorts and ints low byte first, but bytesToInt reads high byte first
        // from the offset, so 01 02 03 84 gives 0x01020384. bytesToHex converts only the count
        // given, in uppercase.
        assertArrayEquals(new byte[]{0x34, 0x12}, ByteUtils.shortToBytes((short) 0x1234));
        assertEquals(0x1234, ByteUtils.bytesToShort(new byte[]{0x34, 0x12}));
        assertArrayEquals(new byte[]{0x44, 0x33, 0x22, 0x11}, ByteUtils.intToBytes(0x11223344));
        assertEquals(0x01020384, ByteUtils.bytesToInt(new byte[]{0, 1, 2, 3, (byte) 0x84}, 1));
        assertEquals("0AFF", ByteUtils.bytesToHex(new byte[]{0x0A, (byte) 0xFF, 0x01}, 2));
    }
}
