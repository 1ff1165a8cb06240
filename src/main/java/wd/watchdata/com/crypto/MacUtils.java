/*
 * Computes an 8-byte retail MAC (ISO/IEC 9797-1 algorithm 3 with padding method 2) by chaining
 * DesCipher single-DES calls. It also offers byte-wise xor and hex helpers that the MAC path uses.
 */
package wd.watchdata.com.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * MAC生成工具
 */
public class MacUtils {

	public static byte[] iv = new byte[8];

	/**
	 * 两个byte单独异或
	 * 
	 * @param param1
	 * @param param2
	 * @return
	 */
	public static byte xorByte(byte param1, byte param2) {
		int a = (int) (param1 & 0xFF);
		int b = (int) (param2 & 0xFF);
		int c = (a ^ b);
		return (byte) c;
	}

	/**
	 * 两个byte数组异或
	 * 
	 * @param param1
	 * @param param2
	 * @return
	 */
	public static byte[] xorBytes(byte[] param1, byte[] param2) {
		// Returns null when the lengths differ; retailMac always passes two 8-byte arrays.
		int length = param1.length;
		if (length != param2.length) {
			return null;
		}
		byte[] returnValue = new byte[length];
		for (int i = 0; i < length; i++) {
			returnValue[i] = xorByte(param1[i], param2[i]);
		}
		return returnValue;
	}

	/**
	 * initialValue needs at least 8 bytes and key at least 16. Bytes 0 to 7 of key drive the
	 * chained DES steps, and bytes 8 to 15 drive the one final decryption.
	 */
	public static byte[] retailMac(byte[] initialValue, byte[] input, int inputSize,
			byte[] key) throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		byte[] returnValue = new byte[8];
		byte[] fill = new byte[16];
		fill[8] = (byte) 0x80;
		byte[] rightKey = null;
		byte[] lastBlock = null;
		byte[] lastEncrypted = null;
		byte[] lastDecrypted = null;
		int nBlocks = inputSize / 8;
		for (int i = 0; i < 8; i++) {
			returnValue[i] = initialValue[i];
		}
		byte[] block = new byte[8];
		// CBC chaining: each full 8-byte block is xored into the running value, which is then
		// DES-encrypted under the left key half.
		for (int i = 0; i < nBlocks; i++) {

			System.arraycopy(input, i * 8, block, 0, 8);
			System.arraycopy(xorBytes(returnValue, block), 0, returnValue, 0,
					8);
			System.arraycopy(DesCipher.desEncrypt(returnValue, key), 0,
					returnValue, 0, 8);
		}

		// Padding appends 0x80 and then zeros to fill 8 bytes. For example, inputSize 13 gives one
		// full block, then bytes 8 to 12, 0x80, 0x00, 0x00.
		if (inputSize % 8 != 0) // Last block is partial, so pad it
		{
			for (int i = nBlocks * 8; i < inputSize; i++) {
				fill[i - nBlocks * 8] = input[i];
			}
			fill[inputSize - nBlocks * 8] = (byte) 0x80;
			for (int i = inputSize - nBlocks * 8 + 1; i < 8; i++) {
				fill[i] = 0;
			}
			lastBlock = new byte[8];
			System.arraycopy(fill, 0, lastBlock, 0, 8);
			System.arraycopy(xorBytes(returnValue, lastBlock), 0, returnValue,
					0, 8);
			try {
				lastEncrypted = DesCipher.desEncrypt(returnValue, key);
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
			System.arraycopy(lastEncrypted, 0, returnValue, 0, 8);
		} else // Need to add the pad block
		{
			// Input that is an exact multiple of 8 still gets a whole extra block of 0x80 followed
			// by seven zeros, taken from fill[8..15].
			lastBlock = new byte[8];
			System.arraycopy(fill, 8, lastBlock, 0, 8);
			System.arraycopy(xorBytes(returnValue, lastBlock), 0, returnValue,
					0, 8);
			System.arraycopy(DesCipher.desEncrypt(returnValue, key), 0,
					returnValue, 0, 8);
		}

		rightKey = new byte[8];
		System.arraycopy(key, 8, rightKey, 0, 8);
		try {
			// Final step: decrypt under the right key half, then encrypt again under the left
			// half; the resulting 8 bytes are the MAC.
			lastDecrypted = DesCipher.desDecrypt(returnValue, rightKey);
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		System.arraycopy(lastDecrypted, 0, returnValue, 0, 8);
		System.arraycopy(DesCipher.desEncrypt(returnValue, key), 0,
				returnValue, 0, 8);

		byte[] mac = new byte[8];
		System.arraycopy(returnValue, 0, mac, 0, 8);
		return mac;
	}

	public static String bytesToHex(byte[] b, long len) {

		String result = "";
		for (int n = 0; n < len; n++) {

			// Masks each byte to unsigned and left-pads single digits, so each byte becomes two
			// uppercase digits with no separator. For example, 0x0A gives "0A".
			String stmp = Integer.toHexString(b[n] & 0xFF);

			if (stmp.length() == 1) {
				stmp = "0" + stmp;
			}
			result += stmp.toUpperCase();
		}

		return result;
	}

}
