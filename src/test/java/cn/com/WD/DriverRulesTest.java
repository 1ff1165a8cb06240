/*
 * Checks rules the driver jobs rely on. CardCommander writeData creates file 0x2001 on the first
 * write, and data larger than one frame is moved in pieces. File id FFFF means the last selected
 * file, and a failure that is not about PIN tries maps to code 5. CalcNumByte returns the byte
 * length of a value. All card calls go through call on the worker thread.
 */
package cn.com.WD;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import wd.watchdata.com.api.CardCommander;
import wd.watchdata.com.api.WDKeyManager;

/** The rules the jobs rest on: file chunking and creation, framing, status mapping, CalcNumByte. */
public class DriverRulesTest extends KeyTestSupport {

    private static byte[] pattern(int length, int seed) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // i * seed + 1 truncated to a byte, so the data is not one repeated value and a piece
            // written at the wrong offset breaks the compare.
            data[i] = (byte) (i * seed + 1);
        }
        return data;
    }

    @Test
    public void filesAreCreatedOnFirstWriteAndMovedInChunks() throws Exception {
        CardCommander files = CardCommander.getInstance(WDKeyManager.getInstance(activity));
        byte[] large = pattern(300, 3);
        assertEquals(0, (int) call(() -> files.writeData((short) 0x2001, (short) 0, large, large.length)));
        int[] sw = new int[2];
        // The 300 bytes come back whole only if every piece landed at its right offset.
        assertArrayEquals(large, call(() -> files.readData((short) 0x2001, (short) 0, 300, sw)));
        // a 35-byte APDU makes a 40-byte frame: two full 20-byte packets
        byte[] small = pattern(30, 5);
        assertEquals(0, (int) call(() -> files.writeData((short) 0x2001, (short) 0, small, small.length)));
        assertArrayEquals(small, call(() -> files.readData((short) 0x2001, (short) 0, 30, sw)));
        assertEquals(0, sw[0]);
        // file id FFFF is the file selected last
        byte[] other = pattern(30, 7);
        assertEquals(0, (int) call(() -> files.writeData((short) 0xFFFF, (short) 0, other, other.length)));
        assertArrayEquals(other, call(() -> files.readData((short) 0xFFFF, (short) 0, 30, sw)));
        // Reading 0x2001 also gives other, so the FFFF write went into 0x2001, the file selected
        // last.
        assertArrayEquals(other, call(() -> files.readData((short) 0x2001, (short) 0, 30, sw)));
    }

    @Test
    public void failuresOtherThanPinTriesMapToCode5() throws Exception {
        call(() -> driver.VerifyPin("00000000"));
        call(driver::CloseDevice);
        // With the device closed, VerifyPin fails for a reason unrelated to PIN tries, which gives
        // 5.
        assertEquals(5, errorOf(() -> driver.VerifyPin("00000000")));
    }

    @Test
    public void calcNumByteCountsTheBytesOfAValue() {
        assertEquals(1, driver.CalcNumByte(0));
        assertEquals(1, driver.CalcNumByte(0xFF));
        assertEquals(2, driver.CalcNumByte(0x100));
        // 0xFFFFFFFF needs 4 bytes and 0x100000000 would need 5, which is beyond the range, so -1.
        // A value of 0 still counts as 1 byte.
        assertEquals(4, driver.CalcNumByte(0xFFFFFFFFL));
        assertEquals(-1, driver.CalcNumByte(0x100000000L));
    }
}
