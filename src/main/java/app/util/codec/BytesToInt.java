/*
 * Reads count bytes starting at index as one big-endian unsigned integer, with the first byte the
 * most significant.
 */
package app.util.codec;

/**
 * Numerical conversion of bytes
 */
public abstract class BytesToInt {

    /**
     * Converting bytes to integer value.
     *
     * @param bytes     Byte to convert.
     * @param index       Convert first byte select.
     * @param count       Need to convert the number of bytes.
     * @return            The integer value.
     */
    public static final int bytesToInt(byte[] bytes, int index, int count) {
        int result = 0;
        for (int j = index; j < index + count; j++) {
        	int value = bytes[j]&0xFF;
            	
            // Byte j is shifted left by (index+count-1-j)*8 bits. For example, {0x01, 0x02} with
            // index 0 and count 2 gives 0x0102 = 258.
            int offset = ((count + index - j - 1) * 8);
            result += (value << offset);
        }

        return result;
    }
    
}
