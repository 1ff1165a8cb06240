/*
 * Builds RSA public keys from a hex modulus, encrypts with one shared Cipher, and verifies RSA
 * signatures for three digest choices. buildPublicKey turns hex into bytes through hexToBytes and
 * hexCharToInt, and the PublicKey it returns feeds rsaEncrypt or verifySignature. Errors are
 * printed rather than rethrown, so callers get null or a nonzero result instead of an exception.
 */
package wd.watchdata.com.crypto;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * RSA工具
 */
public class RsaUtils {
	/**
	 * One Cipher is shared by every rsaEncrypt call and re-initialised on each call. If
	 * getInstance fails, the exception is only printed and rsa stays null.
	 */
	private static Cipher rsa;
	static {

		try {
			rsa = Cipher.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {

			e.printStackTrace();
		} catch (NoSuchPaddingException e) {

			e.printStackTrace();
		}

	}

	public static PublicKey buildPublicKey(String mod, int modeLen)
			throws NoSuchAlgorithmException, InvalidKeySpecException {
		PublicKey pub = null;
		String keyHex = null;
		// The modulus hex is wrapped between a fixed prefix and suffix to form the X.509
		// SubjectPublicKeyInfo bytes that X509EncodedKeySpec expects. A modeLen of 128 picks one
		// prefix and any other value picks the other. mod must fit the lengths the chosen prefix
		// declares, or generatePublic throws InvalidKeySpecException.
		if (modeLen == 128) {
			keyHex = "30819F300D06092A864886F70D010101050003818D0030818902818100"
					+ mod + "0203010001";
		} else {
			keyHex = "30820122300D06092A864886F70D01010105000382010F003082010A0282010100"
					+ mod + "0203010001";
		}
		byte[] data = hexToBytes(keyHex);
		X509EncodedKeySpec spec = new X509EncodedKeySpec(data);

		KeyFactory fact = KeyFactory.getInstance("RSA");
		pub = fact.generatePublic(spec);
		return pub;
	}

	private static byte[] hexToBytes(String hexString) {
		if (hexString == null) {
			throw new IllegalArgumentException("binary string is null");
		}
		char[] hexChars = hexString.toCharArray();
		byte[] bytes = new byte[hexChars.length / 2];
		int byteCount = 0;
		// Each iteration consumes two digits, high nibble first, so an even number of digits is
		// expected. For example, "0A1f" gives {0x0A, 0x1F}.
		for (int i = 0; i < hexChars.length;) {
			bytes[byteCount++] = (byte) ((hexCharToInt(hexChars[i++]) << 4) | hexCharToInt(hexChars[i++]));
		}
		return bytes;
	}

	private static int hexCharToInt(char c) {
		if (c >= '0' && c <= '9')
			return (c - '0');
		if (c >= 'a' && c <= 'f')
			return (c - 'a' + 10);
		if (c >= 'A' && c <= 'F')
			return (c - 'A' + 10);
		throw new IllegalArgumentException("parameter \"" + c
				+ "\"is not hex number!");
	}

	/**
	 * key rsa加密
	 * 
	 * @param publickey
	 * @param data
	 * @return
	 */
	public static byte[] rsaEncrypt(PublicKey publickey, byte[] data) {
		try {
			rsa.init(Cipher.ENCRYPT_MODE, publickey);
			return rsa.doFinal(data);
		} catch (InvalidKeyException e) {

			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {

			e.printStackTrace();
		} catch (BadPaddingException e) {

			e.printStackTrace();
		}
		return null;
	}

	public static int verifySignature(byte[] data,
			PublicKey rsaPublicKey, byte[] signatureBytes, long length, byte hashId) {

		int ret = 0;
		Signature signature = null;

		String algstring = null;
		if (hashId == 3) {
			algstring = "MD5WithRSA";
		}
		if (hashId == 4) {
			algstring = "SHA1WithRSA";
		}
		if (hashId == 5) {
			algstring = "SHA256WithRSA";
		}
		try {
			signature = Signature.getInstance(algstring);
		} catch (NoSuchAlgorithmException e2) {

			e2.printStackTrace();
		}
		try {
			signature.initVerify(rsaPublicKey);
		} catch (InvalidKeyException e1) {

			e1.printStackTrace();
		}
		try {
			signature.update(data);
		} catch (SignatureException e) {

			e.printStackTrace();
		}
		boolean result = false;
		try {
			result = signature.verify(signatureBytes);
		} catch (SignatureException e) {

			e.printStackTrace();
		}
		// Returns 0 only when verify succeeds; a failed check and a SignatureException during
		// verify both give 1.
		if (result == true) {
			ret = 0;
		} else {
			ret = 1;
		}

		return ret;
	}

	/**
	 * PKCS#1 填充, 模长为128
	 * 
	 * @param data
	 * @param size
	 * @return
	 */
	public byte[] pkcs1Pad(byte[] data, int size) {
		byte[] buffer = new byte[128];

		buffer[0] = 0x00;
		buffer[1] = 0x02;

		int i = 0;
		for (i = 2; i < 128 - size - 1; i++) {
			buffer[i] = (byte) 0xFF;
		}

		buffer[++i] = 0x00;

		System.arraycopy(data, 0, buffer, i, size);

		return buffer;
	}

}
