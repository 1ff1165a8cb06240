package app.util.codec;

import android.util.Log;

/**
 * some common methods
 */
public class HexUtils {

    /**
     * byteToHexString: use for print
     *
     * @param in_array  byte array
     * @param start     index
     * @param len       length
     */
    public static String toHexString(byte[] in_array, int start, int len) 
    {
        
        if (in_array == null || in_array.length == 0) {
            return "";
        }
        int end = start + len > in_array.length ? in_array.length : start + len;
		StringBuilder result = new StringBuilder(in_array.length);
		
		for (int i = start; i < end; i++) 
		{
			result.append(String.format("%02X ", in_array[i]));
		}
		
		return result.toString();
    }

    public static String toHexString(byte[] in_array)
    {
    	return toHexString( in_array, 0, in_array.length);
    }
    /**
     * Calc xor checksum of buffer.
     *
     * @param byte_in   Buffer to calculate check sum.
     * @param offset    Offset of buffer.
     * @param count     Count of buffer.
     *
     * @return result  The check sum.
     */
    public static int xorChecksum(byte[] byte_in, int offset, int count) {

        int result = byte_in[offset];

        for (int i = offset + 1; i < (offset + count); i++) {
            result = result ^ byte_in[i];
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
