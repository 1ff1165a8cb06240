/*
 * Static helpers that convert between integers and byte arrays and format bytes as hex;
 * WDKeyManager uses the hex form to log commands and to match command headers.
 */
package wd.watchdata.com.api;

public class ByteUtils
{
  public static char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

  /**
   * Reads four bytes big-endian starting at offset, so offset + 4 must not exceed the array
   * length; 01 02 03 04 gives 0x01020304.
   */
  public static int bytesToInt(byte[] bytes, int offset)
  {
    int value = 0;
    for (int j = offset; j < offset + 4; j++)
      value = value << 8 | 0xFF & bytes[j];
    return value;
  }

  /**
   * Low byte first: 0x1234 gives {0x34, 0x12}.
   */
  public static byte[] shortToBytes(short value)
  {
    byte[] bytes = new byte[2];
    for (int i = 0; i < bytes.length; i++)
      bytes[i] = (byte)(value >>> i * 8);
    return bytes;
  }

  /**
   * Also low byte first: 0x01020304 gives {04, 03, 02, 01}.
   */
  public static byte[] intToBytes(int value)
  {
    byte[] bytes = new byte[4];
    bytes[0] = (byte)(value & 0xFF);
    bytes[1] = (byte)((0xFF00 & value) >> 8);
    bytes[2] = (byte)((0xFF0000 & value) >> 16);
    bytes[3] = (byte)((0xFF000000 & value) >> 24);
    return bytes;
  }

  /**
   * Reads bytes[0] as the low byte, the same order shortToBytes writes.
   */
  public static short bytesToShort(byte[] bytes)
  {
    return (short)(0xFFFF & (bytes[0] & 0xFF | (bytes[1] & 0xFF) << 8));
  }

  /**
   * Writes two uppercase digits per byte for the first length bytes; the 0xFF mask keeps negative
   * bytes positive, so {0x0A, (byte) 0xFF} gives 0AFF.
   */
  public static String bytesToHex(byte[] bytes, long length)
  {
    String str = "";
    for (int i = 0; i < length; i++)
    {
      String hex = Integer.toHexString(0xFF & bytes[i]);
      if (hex.length() == 1)
        hex = ('0' + hex);
      str = str + hex.toUpperCase();
    }
    return str;
  }

}
