/*
 * Formats bytes as spaced hex for logging, computes an xor checksum over a byte range, and passes
 * error messages to the Android log. The methods share no state.
 */
package app.util.codec;

import android.util.Log;

/**
 * some common methods
 */
public class HexUtils {

    /**
     * byteToHexString: use for print
     *
     * @param bytes  byte array
     * @param start     index
     * @param len       length
     */
    public static String toHexString(byte[] bytes, int start, int len) 
    {
        
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        // A len that runs past the array end is clamped, so output stops at the last byte.
        int end = start + len > bytes.length ? bytes.length : start + len;
		StringBuilder result = new StringBuilder(bytes.length);
		
		for (int i = start; i < end; i++) 
		{
			// Each byte becomes two uppercase digits plus a space. For example, {0x0A, (byte)0xFF}
			// gives "0A FF " with a trailing space.
			result.append(String.format("%02X ", bytes[i]));
		}
		
		return result.toString();
    }

    public static String toHexString(byte[] bytes)
    {
    	return toHexString( bytes, 0, bytes.length);
    }
    /**
     * Calc xor checksum of buffer.
     *
     * @param bytes   Buffer to calculate check sum.
     * @param offset    Offset of buffer.
     * @param count     Count of buffer.
     *
     * @return result  The check sum.
     */
    public static int xorChecksum(byte[] bytes, int offset, int count) {

        // The first byte seeds the result and is sign-extended, but the final & 0xFF drops those
        // high bits. For example, {0x01, 0x02} gives 0x03 ^ 0xAA = 0xA9.
        int result = bytes[offset];

        for (int i = offset + 1; i < (offset + count); i++) {
            result = result ^ bytes[i];
        }

        // final xor with 0xAA
        result = result ^ 0xAA;

        return result & 0xFF;
    }

    
    public static void logError(String tag,String string) {
    		Log.e(tag,string);
    }

    public static void logErrorDetail(String tag,String string) {
    		Log.e(tag,string);
    }

    public static void logErrorTrace(String tag,String string) {
    		Log.e(tag,string);
    }

    public static void logErrorNote(String tag, final String text) {
    		Log.e(tag,text);
    }
	
}
