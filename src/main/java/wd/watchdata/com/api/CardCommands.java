/*
 * Builds command APDUs (header CLA, INS, P1, P2, Lc, then data) for a card reached through
 * keyManager.exchangeApdu, and turns the card's status words into results: 36864, which is 0x9000,
 * counts as success, and any other status is either returned or stored in sw[0]. Data longer than
 * one command is cut into fixed chunks of 192 or 240 bytes. Among the chunked commands,
 * importGroupPublicKey, transferRsaBlock's 2048-bit path and the Paillier commands use CLA 0x90 on
 * the chunks that more follow and 0x80 on the last. Signing runs in a fixed order: sendSignedText
 * sends a header command, sendMessageBlocks uploads the numbered blocks, sendAuthBlock optionally
 * adds a block, and pollResponse waits for the result. Envelope sealing and opening each step
 * through P1 values 01 to 04 in order. State is shared through static SdkState fields (totalCount,
 * extraData, sessionKey, cachedData, pinBuffer) and through one lazily created instance.
 */
package wd.watchdata.com.api;

import android.util.Base64;
import android.util.Log;

import cn.com.ValdaRia.WDMobileKeyAPI;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import wd.watchdata.com.crypto.SecureCipher;

public class CardCommands {

	/**
	 * Every card exchange in this class goes through this manager, so it must be set before any
	 * command method runs.
	 */
	public WDKeyManager keyManager;
	/**
	 * Stays null until readPaillierPublicKey fetches the CardCommander instance and stores it
	 * here.
	 */
	public CardCommander fileSystem = null;

	public byte[] sessionKey = null;
	/**
	 * Number of payload bytes in the first, chained command of a 2048-bit transferRsaBlock; the
	 * second command carries 256 minus this, so the value must stay below 256.
	 */
	public int chunkSize = 0xF0;

	public SecureCipher crypto = new SecureCipher();

	private static CardCommands instance = null;
	/**
	 * Used directly as P2 by generatePaillierKey and paillierDecrypt, and plus one by
	 * paillierEncrypt, readPaillierPublicKey and the last paillierAdd step.
	 */
	private byte paillierKeyId = 0x1B;

	public CardCommands(WDKeyManager keyManager) {
		this.keyManager = keyManager;
	}

	/**
	 * The first call creates the instance; later calls return it unchanged and ignore their
	 * keyManager argument. Nothing here synchronizes, so concurrent first calls can each build
	 * one.
	 */
	public static CardCommands getInstance(WDKeyManager keyManager) {
		if (instance == null) {
			instance = new CardCommands(keyManager);
		}
		return instance;
	}

	// Builds a PKCS#1 v1.5 signature block in reversed byte order
	// (data, DigestInfo prefix, 0x00, 0xFF padding, 0x01, 0x00) and reverses it at the end.
	public byte[] buildSignatureBlock(int hashId, byte[] plainData,
			int dataLen, int keySize, int[] paddingLen) {
		// Worked case with hashId 4, dataLen 20 and keySize 128 (bytes): the reversed data fills
		// 0..19, the 15-byte prefix fills 20..34, so rsaPaddingLen is 35. Byte 35 becomes 0, bytes
		// 36..125 become 0xFF (90 bytes), then 1 and 0. Reversing gives 00 01, 90 times FF, 00,
		// prefix, data.
		int rsaPaddingLen = dataLen;
		byte[] tmpPayload = new byte[512];

		for (int i = 0; i < dataLen; i++) {
			tmpPayload[i] = plainData[dataLen - 1 - i];
		}
		// A hashId outside 1..5 adds no DigestInfo, so the data is padded bare.
		switch (hashId) {
		case 4: {
			byte[] digestInfo = new byte[] { 0x14, 0x04, 0x00, 0x05, 0x1A, 0x02,
					0x03, 0x0E, 0x2B, 0x05, 0x06, 0x09, 0x30, 0x21, 0x30 };

			System.arraycopy(digestInfo, 0, tmpPayload, rsaPaddingLen,
					digestInfo.length);
			rsaPaddingLen += digestInfo.length;
			break;
		}
		case 5: {
			byte[] digestInfo = new byte[] { 0x20, 0x04, 0x00, 0x05, 0x01, 0x02,
					0x04, 0x03, 0x65, 0x01, 0x48, (byte) 0x86, 0x60, 0x09,
					0x06, 0x0D, 0x30, 0x31, 0x30 };
			System.arraycopy(digestInfo, 0, tmpPayload, rsaPaddingLen,
					digestInfo.length);
			rsaPaddingLen += digestInfo.length;
			break;
		}
		case 1: {
			byte[] digestInfo = new byte[] { 0x10, 0x04, 0x00, 0x05, 0x02, 0x02,
					0x0D, (byte) 0xF7, (byte) 0x86, 0x48, (byte) 0x86, 0x2A,
					0x08, 0x06, 0x0C, 0x30, 0x20, 0x30 };
			System.arraycopy(digestInfo, 0, tmpPayload, rsaPaddingLen,
					digestInfo.length);
			rsaPaddingLen += digestInfo.length;
			break;
		}
		case 2: {
			byte[] digestInfo = new byte[] { 0x10, 0x04, 0x00, 0x05, 0x04, 0x02,
					0x0D, (byte) 0xF7, (byte) 0x86, 0x48, (byte) 0x86, 0x2A,
					0x08, 0x06, 0x0C, 0x30, 0x20, 0x30 };
			System.arraycopy(digestInfo, 0, tmpPayload, rsaPaddingLen,
					digestInfo.length);
			rsaPaddingLen += digestInfo.length;
			break;
		}
		case 3: {
			byte[] digestInfo = new byte[] { 0x10, 0x04, 0x00, 0x05, 0x05, 0x02,
					0x0D, (byte) 0xF7, (byte) 0x86, 0x48, (byte) 0x86, 0x2A,
					0x08, 0x06, 0x0C, 0x30, 0x20, 0x30 };
			System.arraycopy(digestInfo, 0, tmpPayload, rsaPaddingLen,
					digestInfo.length);
			rsaPaddingLen += digestInfo.length;
			break;
		}
		}

		// keySize is a byte count here and must not exceed the 512-byte scratch buffer; it must
		// also leave room for the data, the prefix and three marker bytes, or the padding loop
		// writes nothing.
		tmpPayload[rsaPaddingLen] = 0;

		for (int i = rsaPaddingLen + 1; i < keySize - 2; i++) {
			tmpPayload[i] = (byte) 0xFF;
		}

		tmpPayload[keySize - 2] = 1;
		tmpPayload[keySize - 1] = 0;

		byte[] ret = new byte[keySize];

		for (int i = 0; i < keySize; i++) {
			ret[i] = tmpPayload[keySize - 1 - i];
		}

		// On return paddingLen[0] holds the data length plus the prefix length, for example 35 in
		// the case above, not the count of 0xFF bytes.
		if (paddingLen != null) {
			paddingLen[0] = rsaPaddingLen;
		}

		return ret;
	}

	/**
	 * Checks run in order and a later match overwrites an earlier one. So keySize 256 gives 7 even
	 * with keyType 0x13, keyType 0x13 gives 14 for any other size, and an unmatched pair gives 0.
	 * keySize is in bits here, apart from the 256 case.
	 */
	byte getAlgorithmId(int keySize, byte keyType) {
		int algorithmId = 0;

		if (keySize == 1024 && keyType == 0x05) {
			algorithmId = 1;
		}
		if (keySize == 1024 && keyType == 0x04) {
			algorithmId = 2;
		}
		if (keySize == 1024 && keyType == 0x06) {
			algorithmId = 10;
		}
		if (keySize == 1024 && keyType == 0x07) {
			algorithmId = 11;
		}
		if (keySize == 2048 && keyType == 0x05) {
			algorithmId = 4;
		}
		if (keySize == 2048 && keyType == 0x04) {
			algorithmId = 5;
		}
		if (keySize == 2048 && keyType == 0x06) {
			algorithmId = 12;
		}
		if (keySize == 2048 && keyType == 0x07) {
			algorithmId = 13;
		}
		if (keyType == 0x13) {
			algorithmId = 14;
		}
		if (keySize == 256) {
			algorithmId = 7;
		}
		return (byte) algorithmId;
	}

	/**
	 * Sends payLoad as numbered blocks of 192 bytes, each framed as tag 0x08, a length byte, a
	 * two-byte sequence number starting at 1, then the data. For example, len 400 gives three
	 * commands carrying 192, 192 and 16 bytes. The card's replies to these commands are discarded;
	 * only their status is checked.
	 */
	public byte[] sendMessageBlocks(byte[] payLoad, int len, int[] sw) {
		byte[] header = new byte[] { (byte) 0x80, 0x2A, (byte) 0x9E, (byte) 0xEE, 0x00 };
		byte[] chkDataBuf = new byte[512];
		byte[] blockData = new byte[512];
		byte[] recvBuf = new byte[512];
		int iApduLen = 0;
		int[] iSw = new int[2];
		int iBlockLen = 0xC0;
		int status;

		// A len of exactly 192 takes the single-block path, so only longer payloads are split.
		if (len > iBlockLen) {
			int blockCount = 0;
			if (len % iBlockLen == 0) {
				blockCount = len / iBlockLen;
			} else {
				blockCount = len / iBlockLen + 1;
			}
			for (int i = 0; i < blockCount; i++) {
				blockData[0] = 0x08;
				if (i == blockCount - 1) {
					if (len % iBlockLen == 0) {
						blockData[1] = ByteUtils.intToBytes(iBlockLen + 2)[0];
						// The two bytes from shortToBytes are stored in swapped order, high byte
						// position first as ByteUtils returns them reversed here; block i carries
						// sequence number i + 1.
						byte[] sn = ByteUtils.shortToBytes((short) ((i + 1)));
						blockData[2] = sn[1];
						blockData[3] = sn[0];
						System.arraycopy(payLoad, i * iBlockLen, blockData, 4,
								iBlockLen);
						System.arraycopy(header, 0, chkDataBuf, 0,
								header.length);
						System.arraycopy(blockData, 0, chkDataBuf, 5,
								iBlockLen + 4);
						iApduLen = iBlockLen + 4 + 5;
					} else {
						int iLastLen = len % iBlockLen;
						blockData[1] = ByteUtils.intToBytes(iLastLen + 2)[0];
						byte[] sn = ByteUtils.shortToBytes((short) ((i + 1)));
						blockData[2] = sn[1];
						blockData[3] = sn[0];
						System.arraycopy(payLoad, i * iBlockLen, blockData, 4,
								iLastLen);
						System.arraycopy(header, 0, chkDataBuf, 0,
								header.length);
						System.arraycopy(blockData, 0, chkDataBuf, 5,
								iLastLen + 4);
						iApduLen = iLastLen + 4 + 5;
					}
				} else {
					blockData[1] = ByteUtils.intToBytes(iBlockLen + 2)[0];
					byte[] sn = ByteUtils.shortToBytes((short) ((i + 1)));
					blockData[2] = sn[1];
					blockData[3] = sn[0];
					System.arraycopy(payLoad, i * iBlockLen, blockData, 4,
							iBlockLen);
					System.arraycopy(header, 0, chkDataBuf, 0, header.length);
					System.arraycopy(blockData, 0, chkDataBuf, 5,
							iBlockLen + 4);
					iApduLen = iBlockLen + 4 + 5;
				}
				// Lc is the block length plus the four framing bytes; the 512-byte buffers hold
				// any block up to 192 bytes.
				chkDataBuf[4] = ByteUtils.intToBytes(iApduLen - 5)[0];
				status = keyManager.exchangeApdu(chkDataBuf, iApduLen, recvBuf,
						iSw, CardSession.longTimeout);
				if (status == 36864) {

				} else {
					sw[0] = status;
					return null;
				}
			}
		} else {
			// The single block always carries sequence number 00 01.
			blockData[0] = 0x08;
			blockData[1] = (byte) (2 + len);
			blockData[2] = 0x00;
			blockData[3] = 0x01;
			System.arraycopy(payLoad, 0, blockData, 4, len);
			System.arraycopy(header, 0, chkDataBuf, 0, header.length);
			System.arraycopy(blockData, 0, chkDataBuf, 5, len + 4);
			iApduLen = len + 4 + 5;
			chkDataBuf[4] = (byte) (len + 4);

			status = keyManager.exchangeApdu(chkDataBuf, iApduLen, recvBuf, iSw,
					CardSession.longTimeout);

			if (status == 36864) {

			} else {
				sw[0] = status;
				return null;
			}
		}

		// sw[0] is reset to 0 only after every block has been accepted; any earlier rejection has
		// already returned null with that status.
		sw[0] = 0;

		// When SdkState.extraDataLength is set, the block in SdkState.extraData must be accepted
		// before polling for the result.
		if (SdkState.extraDataLength > 0) {
			int authStatus = 0;
			authStatus = sendAuthBlock(SdkState.extraData, SdkState.extraDataLength);
			if (authStatus == 0) {
				return pollResponse(sw);
			} else {
				sw[0] = authStatus;
				return null;
			}
		} else {
			return pollResponse(sw);
		}

	}

	// Polls the card every 500 ms while it reports a busy status.
	public byte[] pollResponse(int[] sw) {
		int statusCode = 0;
		// Same CLA, INS, P1 and P2 as the block upload header, with Lc 3 and data 09 01 00.
		byte[] cmd = new byte[] { -128, 42, -98, -18, 3, 9, 1, 0 };
		int cmdLen = cmd.length;
		byte[] response = new byte[256];
		int[] offsets = new int[2];
		byte[] recv = null;

		// The wait comes before each exchange, so even an immediate answer costs 500 ms. An
		// interrupt ends the polling and stays set on the thread.
		do {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
				return recv;
			}
			statusCode = keyManager.exchangeApdu(cmd, cmdLen, response, offsets, CardSession.longTimeout);
			// On success the result is the first offsets[0] bytes of the response. Any status
			// other than 0xD100 or 0xB008 ends the loop with that status in sw[0] and a null
			// result.
			if (statusCode == 36864) {
				sw[0] = 0;
				recv = new byte[offsets[0]];
				System.arraycopy(response, 0, recv, 0, offsets[0]);
				return recv;
			} else {
				sw[0] = statusCode;
			}
		} while (statusCode == 0xD100 || statusCode == 0xB008);

		return recv;
	}

	/**
	 * Sends a raw RSA block of 128 bytes (keySizeBits 1024) or 256 bytes (keySizeBits 2048) to key
	 * pair keyPairId and returns the same number of bytes from the reply. Any other size returns
	 * null without touching sw.
	 */
	public byte[] transferRsaBlock(int keyPairId, int keySizeBits,
			byte[] rsaPayload, int[] sw) {
		byte[] retVal = null;
		// GET RESPONSE, Le is filled in from the 0x61 status
		byte[] sendBuf = new byte[]{
				(byte)0x00,
				(byte)0xc0,
				(byte)0x00,
				(byte)0x00,
				(byte)0x00,
		};
		byte[] recvBuf = new byte[256];
		int[] iSw = new int[2];
		int status;

		// The 1024-bit case fits in one command: header with Lc 0x80 and the 128 payload bytes,
		// 133 bytes in all.
		if (keySizeBits == 0x0400) {
			byte[] apdu = new byte[0x85];
			apdu[0] = (byte)0x80;
			apdu[1] = (byte)0xc2;
			apdu[2] = (byte)0x00;
			apdu[3] = (byte)0x11;
			apdu[4] = (byte)0x80;

			apdu[3] = (byte) keyPairId;

			System.arraycopy(rsaPayload, 0, apdu, 5, 0x80);
			status = keyManager.exchangeApdu(apdu, apdu.length, recvBuf, iSw, CardSession.shortTimeout);
			// A status of 61xx means more data waits on the card, and xx becomes Le for GET RESPONSE.
			if (status != 36864 && status / 0x100 != 0x61) {
				sw[0] = status;
				return null;
			}
			if (status / 0x100 == 0x61) {
				// The cast keeps only the low byte of the status, so 0x6180 asks for 0x80 bytes.
				sendBuf[4] = (byte) status;
				status = keyManager.exchangeApdu(sendBuf, sendBuf.length, recvBuf, iSw, CardSession.shortTimeout);
				if (status != 36864) {
					sw[0] = status;
					return null;
				}
				retVal = new byte[0x80];
				System.arraycopy(recvBuf, 0, retVal, 0, retVal.length);
				return retVal;
			} else {
				retVal = new byte[0x80];
				System.arraycopy(recvBuf, 0, retVal, 0, retVal.length);
				return retVal;
			}
		} else if (keySizeBits == 0x0800) {
			// With chunkSize 0xF0 the first command carries 240 bytes under CLA 0x90 and the
			// second carries the last 16 under CLA 0x80; only the second may answer with a 61xx
			// status.
			byte[] apdu = new byte[5 + chunkSize];
			apdu[0] = (byte)0x90;
			apdu[1] = (byte)0xc2;
			apdu[2] = (byte)0x00;
			apdu[3] = (byte)0x11;

			apdu[3] = (byte) keyPairId;
			apdu[4] = (byte) chunkSize;
			System.arraycopy(rsaPayload, 0, apdu, 5, chunkSize);
			status = keyManager.exchangeApdu(apdu, apdu.length, recvBuf, iSw, CardSession.shortTimeout);

			if (status == 36864) {
				apdu = new byte[0x100 + 5 - chunkSize];

				apdu[0] = (byte)0x80;
				apdu[1] = (byte)0xc2;
				apdu[2] = (byte)0x00;
				apdu[3] = (byte)0x11;
				apdu[4] = (byte) (0x100 - chunkSize);

				apdu[3] = (byte) keyPairId;

				System.arraycopy(rsaPayload, chunkSize, apdu, 5, 0x100
						- chunkSize);

				status = keyManager.exchangeApdu(apdu, apdu.length, recvBuf, iSw, CardSession.shortTimeout);
				if (status != 36864 && status / 0x100 != 0x61) {
					sw[0] = status;
					return null;
				}
				if (status / 0x100 == 0x61) {
					sendBuf[4] = (byte) status;
					status = keyManager.exchangeApdu(sendBuf, sendBuf.length, recvBuf, iSw, CardSession.shortTimeout);
					if (status != 36864) {
						sw[0] = status;
						return null;
					}
					retVal = new byte[0x100];
					System.arraycopy(recvBuf, 0, retVal, 0, 0x100);
					return retVal;
				} else {

					retVal = new byte[0x100];
					System.arraycopy(recvBuf, 0, retVal, 0, 0x100);
					return retVal;
				}
			} else {
				sw[0] = status;
				return null;
			}
		}
		return retVal;
	}

	/**
	 * Signs content in two phases: a header command describing the message and carrying the
	 * encrypted digest, then the message itself through sendMessageBlocks. On failure sw[0] is 1
	 * for a local hash or Z error, or the card status; on success the polled result is returned.
	 */
	public byte[] sendSignedText(int keySize, byte keyType, String content,
			int contentLen, int[] sw) {
		byte[] apduBuffer = new byte[512];
		byte[] dataSection = new byte[512];
		byte[] responseBuffer = new byte[512];
		int[] statusHolder = new int[2];
		byte algorithmId = getAlgorithmId(keySize, keyType);
		byte[] header = new byte[]{
				(byte)0x80,
				(byte)0x2a,
				(byte)0x9e,
				(byte)0xee,
				(byte)0x00,
		};
		byte[] numbers = new byte[2];
		byte[] text1 = null;
		String text = content.toLowerCase();

		// Text with keyType 0x13 arrives Base64-encoded and is decoded back to bytes; other text
		// is encoded as UTF-8 if it mentions utf-8 in any letter case, and as GBK otherwise.
		if (keyType == 0x13) {
			text1 = Base64.decode(content, Base64.NO_WRAP);
		} else {

			try {
				if (text.contains("utf-8")) {

					text1 = new byte[content.getBytes("utf-8").length];
					System.arraycopy(content.getBytes("utf-8"), 0, text1, 0,
							content.getBytes("utf-8").length);

					numbers[0] = 1;
				} else {
					text1 = new byte[content.getBytes("gbk").length];
					System.arraycopy(content.getBytes("gbk"), 0, text1, 0,
							content.getBytes("gbk").length);

					numbers[0] = 0;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		byte[] message;
		if (keySize != 256) {
			// contentLen must not exceed the length of the encoded text, or the copy below fails.
			message = new byte[contentLen];
		} else {
			// leaves room for the 32-byte Z value prepended for SM2
			message = new byte[contentLen + 32];
		}
		System.arraycopy(text1, 0, message, 0, contentLen);

		int index = 0;

		// The header section is built as tag 6, a length byte patched later, the low byte of
		// SdkState.totalCount, the algorithm id, then three big-endian fields.
		dataSection[index++] = (byte) 6;

		dataSection[index++] = (byte) 20;

		dataSection[index++] = (byte) (SdkState.totalCount & 0xff);

		dataSection[index++] = algorithmId;

		int length = 0x3c;

		for (int i = 0; i < 2; i++) {
			// Writes 0x003C as two big-endian bytes; the blocks count and content length fields
			// follow the same pattern with 2 and 4 bytes.
			dataSection[index + i] = (byte) ((length >> (8 * (1 - i))) & 0xff);
		}
		index += 2;

		if (algorithmId == 7) {
			contentLen += 32;
		}

		// 192 matches the block size sendMessageBlocks uses, so the announced count equals the
		// blocks actually sent. For example, 400 bytes gives 3.
		int blockSize = 192;
		int blockCount = contentLen / blockSize
				+ ((contentLen % blockSize != 0) ? 1 : 0);

		for (int i = 0; i < 2; i++) {
			dataSection[index + i] = (byte) ((blockCount >> (8 * (1 - i))) & 0xff);
		}

		index += 2;

		for (int i = 0; i < 4; i++) {
			dataSection[index + i] = (byte) ((contentLen >> (8 * (3 - i))) & 0xff);
		}
		index += 4;
		byte[] digest = new byte[64];

		Arrays.fill(digest, (byte) 0);
		int digestLen = 0;
		// The digest source depends on keySize: SecureCipher.digest for ordinary sizes,
		// WDComputeHash with id 6 for 128, and a Z-prefixed hash for 256.
		if (keySize != 256 && keySize != 128) {

			byte[] digestT = SecureCipher.digest(keyType, message, message.length);

			if (digestT == null) {
				sw[0] = 1;
				return null;
			}
			System.arraycopy(digestT, 0, digest, 0, digestT.length);
			digestLen = digestT.length;
		} else if (keySize == 128) {
			byte[] digestT = new WDMobileKeyAPI().WDComputeHash(6, message, message.length);

			if (digestT == null) {
				sw[0] = 1;
				return null;
			}
			System.arraycopy(digestT, 0, digest, 0, digestT.length);
			digestLen = digestT.length;
		} else {
			byte[] za = new byte[32];
			byte[] pbk_sm2 = new byte[32];
			byte[] zidSM2 = new byte[] { 0x31, 0x32, 0x33, 0x34, 0x35, 0x36,
					0x37, 0x38, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37,
					0x38 };

			// The 256 case needs SdkState.cachedData with at least 68 bytes: bytes 2..33 and
			// 36..67 feed computeZa.
			if (SdkState.cachedData == null) {
				sw[0] = 1;
				return null;
			}
			System.arraycopy(SdkState.cachedData, 2, za, 0, 32);
			System.arraycopy(SdkState.cachedData, 36, pbk_sm2, 0, 32);
			byte[] zValue = keyManager.computeZa(za, 32, pbk_sm2, 32,
					zidSM2, 0x10);
			if (zValue == null) {
				sw[0] = 1;
				return null;
			}
			byte[] zaByteBuf = new byte[contentLen];
			System.arraycopy(zValue, 0, zaByteBuf, 0, 32);
			System.arraycopy(message, 0, zaByteBuf, 32, contentLen - 32);
			byte[] digestT = keyManager.computeHash(3, zaByteBuf,
					zaByteBuf.length);

			if (digestT == null) {
				sw[0] = 1;
				return null;
			}
			System.arraycopy(digestT, 0, digest, 0, 32);
			// SdkState.pinBuffer must hold at least 32 bytes; it receives a copy of this digest.
			System.arraycopy(digest, 0, SdkState.pinBuffer, 0, 32);
			digestLen = 32;
			byte[] signBuf = new byte[contentLen];
			System.arraycopy(zValue, 0, signBuf, 0, 32);
			System.arraycopy(message, 0, signBuf, 32, contentLen - 32);
			// From here on, message holds Z followed by the text, and that is what
			// sendMessageBlocks transmits.
			System.arraycopy(signBuf, 0, message, 0, contentLen);
		}

		WDMobileKeyAPI wmk = new WDMobileKeyAPI();
		SecureCipher crypto1 = new SecureCipher();
		// The key for the digest cipher is derived by applying computeMac twice to
		// SdkState.sessionKey, which must be set beforehand. The cipher runs with an all-zero
		// 16-byte IV.
		byte[] skey = crypto1.computeMac(SdkState.sessionKey,
				SdkState.sessionKey.length);

		byte[] skey2 = crypto1.computeMac(skey, skey.length);
		byte[] ENCdata = null;
		byte[] cIV = new byte[16];
		Arrays.fill(cIV, (byte) 0);
		byte[] digestT = new byte[digestLen];
		System.arraycopy(digest, 0, digestT, 0, digestLen);

		try {
			ENCdata = wmk.WDSM4Ciper(skey2, digestT, digestLen, cIV,
					cIV.length, 3);
		} catch (Exception e) {
			e.printStackTrace();
		}


		// Only the first 8 bytes of the encrypted digest enter the header.
		System.arraycopy(ENCdata, 0, dataSection, index, 8);
		index += 8;

		dataSection[index++] = 1;
		dataSection[index++] = 0;

		// With the fields above, index ends at 22, so the length byte becomes 20 and Lc becomes
		// 22.
		dataSection[1] = (byte) (index - 2);

		System.arraycopy(header, 0, apduBuffer, 0, 5);
		System.arraycopy(dataSection, 0, apduBuffer, 5, index);

		apduBuffer[4] = (byte) index;

		int status = keyManager.exchangeApdu(apduBuffer, index + 5,
				responseBuffer, statusHolder, CardSession.shortTimeout);

		if (status == 36864) {
		} else {
			sw[0] = status;
			return null;
		}
		sw[0] = 0;
		// contentLen already includes the 32 Z bytes in the 256 case, so the whole Z-prefixed
		// message is uploaded.
		return sendMessageBlocks(message, contentLen, sw);

	}

	public byte[] sendBase64Data(byte[] text, byte keyId, int[] sw) {
		String afterEncode = null;
		byte sign = 0x13;

		// The key id is stored globally, and its low byte goes into the header built by the next
		// sendSignedText.
		SdkState.totalCount = keyId;

		afterEncode = Base64.encodeToString(text, Base64.NO_WRAP);
		// keySize 0x80 selects the WDComputeHash digest and, with keyType 0x13, algorithm id 14;
		// the Base64 text is decoded back to the same bytes inside sendSignedText.
		return sendSignedText(0x80, sign, afterEncode, text.length, sw);
	}

	/**
	 * Hashes data with WDComputeHash id 6 and sends the first 32 bytes of the digest plus a
	 * 64-byte signature to key keyId + 1. It returns 0 on success and the card status otherwise.
	 */
	public int verifyEccSignature(byte[] data, byte[] signature,byte keyId) {
		byte[] sendBuf = new byte[256];
		byte[] responseBuf = new byte[256];
		int[] offset = new int[2];

		sendBuf[0] = (byte) 0x80;
		sendBuf[1] = (byte) 0x74;
		sendBuf[2] = (byte) 0x00;
		// P2 is keyId + 1.
		sendBuf[3] = (byte) (keyId + 1);
		// Lc 0x62 is 98: tag 0x20, 32 digest bytes, tag 0x40 and 64 signature bytes.
		sendBuf[4] = (byte) 0x62;
		sendBuf[5] = (byte) 0x20;

		WDMobileKeyAPI wmk = new WDMobileKeyAPI();

		byte[] hashResult = wmk.WDComputeHash(6, data, data.length);

		System.arraycopy(hashResult, 0, sendBuf, 6, 32);
		String hex = ByteUtils.bytesToHex(hashResult, (long) hashResult.length);
		Log.e("wdlog", "digest:" + hex);

		sendBuf[38] = 0x40;
		System.arraycopy(signature, 0, sendBuf, 39, 0x40);
		int sw = keyManager.exchangeApdu(sendBuf, 39 + 0x40, responseBuf,
				offset, CardSession.longTimeout);
		if (sw == 36864) {

		} else {
			return sw;
		}

		return 0;
	}

	// Result layout: key info (64) | SHA digest (32) | key blocks (64 * keyCount) | data
	public byte[] sealEnvelope(byte[] plaintext, int plaintextLen,
			int keyCount, byte[] receiverKeys, int[] sw) {
		// Example with keyCount 4 and plaintextLen 500: key step sends 192 then 64 bytes, data
		// step sends 240, 240 and 20 bytes, and the result is 96 + 256 + 500 = 852 bytes long.
		int DataBlockLen = 0xF0;
		int width = 0xC0;
		byte[] buf256_01 = new byte[256];
		int[] swt = new int[2];
		byte[] buf256_02 = new byte[256];
		byte[] keyInfo = new byte[65];
		int deskeyblocks = 0;
		int tailLen = 0;
		int temp = 5;
		int ret = 0;

		buf256_02[0] = (byte) 0x80;
		buf256_02[1] = (byte) 0xd7;
		buf256_02[2] = (byte) 0x01;
		buf256_02[3] = (byte) 0x00;
		buf256_02[4] = (byte) 0x40;

		// Step P1 01 sends only a header asking for 0x40 bytes; the reply, at most 65 bytes,
		// becomes keyInfo, and its first 64 bytes lead the result.
		ret = keyManager.exchangeApdu(buf256_02, temp, buf256_01, swt, 2000);
		if (0x9000 == ret) {

		} else {
			sw[0] = ret;
			return null;
		}
		System.arraycopy(buf256_01, 0, keyInfo, 0, swt[0]);
		// Key blocks are 64 bytes each and go out in 192-byte chunks. keyCount 4 gives 256 bytes:
		// one full chunk plus a 64-byte tail. receiverKeys must hold 64 * keyCount bytes.
		deskeyblocks = 64 * keyCount / width;
		tailLen = 64 * keyCount % width;
		byte[] buf256_04 = new byte[64 * keyCount + 1];
		buf256_02[0] = (byte) 0x80;
		buf256_02[1] = (byte) 0xd7;
		buf256_02[2] = (byte) 0x02;
		buf256_02[3] = (byte) 0x00;
		buf256_02[4] = (byte) 0x00;
		for (int i = 0; i < deskeyblocks; i++) {
			buf256_02[4] = (byte) width;
			System.arraycopy(receiverKeys, i * width, buf256_02, temp, width);
			ret = keyManager.exchangeApdu(buf256_02, temp + width, buf256_01,
					swt, 2000);
			if (0x9000 != ret) {
				sw[0] = ret;
				return null;
			}
			// Each chunk's reply is placed at i * swt[0], while the tail's reply goes at
			// deskeyblocks * 192, so the layout is contiguous only when every reply is as long as
			// its chunk.
			System.arraycopy(buf256_01, 0, buf256_04, i * swt[0], swt[0]);
		}
		if (tailLen > 0) {

			buf256_02[4] = (byte) tailLen;
			System.arraycopy(receiverKeys, deskeyblocks * width, buf256_02, temp,
					tailLen);
			ret = keyManager.exchangeApdu(buf256_02, temp + tailLen, buf256_01,
					swt, 2000);
			if (0x9000 == ret) {

			} else {
				sw[0] = ret;
				return null;
			}
			System.arraycopy(buf256_01, 0, buf256_04, deskeyblocks * width,
					swt[0]);
		}

		// Plaintext goes out in 240-byte blocks under P1 03. P2 is 00 on the first block and 01 on
		// every block after it, including the tail.
		int singBlock = plaintextLen / DataBlockLen;
		int singTailLenTemp = plaintextLen % DataBlockLen;
		byte[] dataBuf = new byte[plaintextLen + 1];
		buf256_02[2] = (byte) 0x03;
		buf256_02[3] = (byte) 0x00;
		buf256_02[4] = (byte) 0x00;
		for (int i = 0; i < singBlock; i++) {
			buf256_02[4] = (byte) DataBlockLen;
			System.arraycopy(plaintext, i * DataBlockLen, buf256_02, temp,
					DataBlockLen);
			ret = keyManager.exchangeApdu(buf256_02, temp + DataBlockLen,
					buf256_01, swt, 2000);
			if (0x9000 == ret) {

			} else {
				sw[0] = ret;
				return null;
			}
			System.arraycopy(buf256_01, 0, dataBuf, i * swt[0], swt[0]);
			buf256_02[3] = (byte) 0x01;
		}
		if (singTailLenTemp > 0) {

			buf256_02[4] = (byte) singTailLenTemp;
			System.arraycopy(plaintext, singBlock * DataBlockLen, buf256_02,
					temp, singTailLenTemp);
			ret = keyManager.exchangeApdu(buf256_02, temp + singTailLenTemp,
					buf256_01, swt, 2000);
			if (0x9000 == ret) {

			} else {
				sw[0] = ret;
				return null;
			}
			System.arraycopy(buf256_01, 0, dataBuf, singBlock * DataBlockLen,
					swt[0]);
		}

		buf256_02[2] = (byte) 0x04;
		buf256_02[3] = (byte) 0x00;
		// Step P1 04 closes the sequence, asking for 0xDC bytes, and its reply is handed to SHAt
		// with the plaintext.
		buf256_02[4] = (byte) 0xdc;
		ret = keyManager.exchangeApdu(buf256_02, temp, buf256_01, swt, 2000);
		if (0x9000 == ret) {

		} else {
			sw[0] = ret;
			return null;
		}

		WDMobileKeyAPI wmk = new WDMobileKeyAPI();
		// SHAt must return at least 32 bytes, since 32 are copied into the result.
		byte[] digest = wmk.SHAt(buf256_01, plaintext, plaintext.length);

		byte[] cardResponses = new byte[96 + keyCount * 64 + plaintextLen];
		int posTemp = 0;
		System.arraycopy(keyInfo, 0, cardResponses, 0, 64);
		posTemp = 64;
		System.arraycopy(digest, 0, cardResponses, posTemp, 32);
		posTemp += 32;
		System.arraycopy(buf256_04, 0, cardResponses, posTemp, keyCount * 64);
		System.arraycopy(dataBuf, 0, cardResponses, posTemp + keyCount * 64,
				plaintextLen);
		sw[0] = 0;
		return cardResponses;
	}

	/**
	 * Replays a sealEnvelope result through INS D8 in the same four steps and returns the
	 * recovered data, or null. A digest mismatch also returns null and leaves sw as it was.
	 */
	public byte[] openEnvelope(int keyId, byte[] cardResponses,
			int keyCount, int[] sw) {
		byte[] buf = new byte[256];
		byte[] buf256_02 = new byte[256];
		byte[] keyInfo = new byte[64];
		byte[] digestBuf = new byte[32];
		byte[] blockData = new byte[64 * keyCount];
		byte[] singBufTemp = null;
		int ret = 0;
		int[] swt = new int[2];

		int posTemp = 0;
		// The data part is whatever follows the 96-byte prefix and the 64 * keyCount key blocks,
		// so cardResponses must be at least that long.
		int width = cardResponses.length;
		System.arraycopy(cardResponses, 0, keyInfo, 0, keyInfo.length);
		posTemp += keyInfo.length;
		System.arraycopy(cardResponses, posTemp, digestBuf, 0, digestBuf.length);
		posTemp += digestBuf.length;
		System.arraycopy(cardResponses, posTemp, blockData, 0, blockData.length);
		posTemp += blockData.length;
		singBufTemp = new byte[width - posTemp];
		System.arraycopy(cardResponses, posTemp, singBufTemp, 0,
				singBufTemp.length);

		int temp = 5;
		int deskeyblocks = 0;
		int tailLen = 0;
		int singBlocks = 0;
		int singTailLen = 0;
		int width_down = 0xC0;
		int DataBlockLen = 0xF0;

		buf256_02[0] = (byte) 0x80;
		buf256_02[1] = (byte) 0xd8;
		buf256_02[2] = (byte) 0x01;
		// P2 of the first command carries keyId.
		buf256_02[3] = (byte) keyId;
		buf256_02[4] = (byte) 0x40;
		System.arraycopy(keyInfo, 0, buf256_02, temp, keyInfo.length);

		ret = keyManager.exchangeApdu(buf256_02, temp + keyInfo.length, buf,
				swt, 2000);
		if (0x9000 == ret) {

		} else {
			sw[0] = ret;
			return null;
		}
		deskeyblocks = 64 * keyCount / width_down;
		tailLen = 64 * keyCount % width_down;

		buf256_02[0] = (byte) 0x80;
		buf256_02[1] = (byte) 0xd8;
		buf256_02[2] = (byte) 0x02;
		buf256_02[3] = (byte) 0x00;
		buf256_02[4] = (byte) 0x00;
		// Replies to the key chunks are not kept; only their status matters.
		for (int i = 0; i < deskeyblocks; i++) {
			buf256_02[4] = (byte) width_down;
			System.arraycopy(blockData, i * width_down, buf256_02, temp,
					width_down);
			ret = keyManager.exchangeApdu(buf256_02, temp + width_down, buf,
					swt, 2000);
			if (0x9000 == ret) {

			} else {
				sw[0] = ret;
				return null;
			}
		}

		if (tailLen > 0) {

			buf256_02[4] = (byte) tailLen;
			System.arraycopy(blockData, deskeyblocks * width_down, buf256_02,
					temp, tailLen);
			ret = keyManager.exchangeApdu(buf256_02, temp + tailLen, buf, swt,
					2000);
			if (0x9000 == ret) {

			} else {
				sw[0] = ret;
				return null;
			}
		}
		byte[] dataRecvBuf = new byte[singBufTemp.length];
		singBlocks = singBufTemp.length / DataBlockLen;
		singTailLen = singBufTemp.length % DataBlockLen;
		int valide = 0;
		buf256_02[2] = (byte) 0x03;
		buf256_02[3] = (byte) 0x00;
		buf256_02[4] = (byte) 0x00;
		for (int i = 0; i < singBlocks; i++) {

			buf256_02[4] = (byte) DataBlockLen;
			System.arraycopy(singBufTemp, i * DataBlockLen, buf256_02, temp,
					DataBlockLen);
			ret = keyManager.exchangeApdu(buf256_02, temp + DataBlockLen, buf,
					swt, 2000);
			if (0x9000 == ret) {

			} else {
				sw[0] = ret;
				return null;
			}
			// valide counts the reply bytes gathered so far; the tail reply is appended at that
			// count, so replies may be shorter than their blocks.
			System.arraycopy(buf, 0, dataRecvBuf, i * swt[0], swt[0]);
			valide += swt[0];
			buf256_02[3] = (byte) 0x01;
		}

		if (singBufTemp.length % DataBlockLen != 0) {

			buf256_02[4] = (byte) singTailLen;
			System.arraycopy(singBufTemp, singBlocks * DataBlockLen, buf256_02,
					temp, singTailLen);
			ret = keyManager.exchangeApdu(buf256_02, temp + singTailLen, buf,
					swt, 2000);
			if (0x9000 == ret) {

			} else {
				sw[0] = ret;
				return null;
			}
			System.arraycopy(buf, 0, dataRecvBuf, valide, swt[0]);
			valide += swt[0];
		}

		// strip the padding, whose length is stored in the last byte
		valide = valide - dataRecvBuf[valide - 1];

		buf256_02[2] = (byte) 0x04;
		buf256_02[3] = (byte) 0x00;
		buf256_02[4] = (byte) 0xdc;
		ret = keyManager.exchangeApdu(buf256_02, temp, buf, swt, 2000);
		if (0x9000 == ret) {

		} else {
			sw[0] = ret;
			return null;
		}
		WDMobileKeyAPI wmk = new WDMobileKeyAPI();
		byte[] digest = wmk.SHAt(buf, dataRecvBuf, dataRecvBuf.length);
		// The digest is computed over the whole reply buffer, padding included, and must equal the
		// 32 stored bytes exactly.
		boolean digesCheck = Arrays.equals(digestBuf, digest);
		if (!digesCheck) {
			return null;
		}
		byte[] dataRecv = new byte[valide];
		System.arraycopy(dataRecvBuf, 0, dataRecv, 0, valide);
		sw[0] = 0;
		return dataRecv;

	}

	/**
	 * Sends two header-only commands with INS DE: P1 00 with authAndSign as P2, then P1 01 with
	 * authAndEnc. The first failure returns its status and skips the second; success returns 0.
	 */
	public int setKeyUsage(int authAndSign, int authAndEnc) {
		byte[] buf256_02 = new byte[256];
		byte[] buf = new byte[256];
		int temp = 5;
		int ret = 0;
		int[] sw = new int[2];

		buf256_02[0] = (byte) 0x80;
		buf256_02[1] = (byte) 0xde;
		buf256_02[2] = (byte) 0x00;
		buf256_02[3] = (byte) authAndSign;
		buf256_02[4] = (byte) 0x00;
		ret = keyManager.exchangeApdu(buf256_02, temp, buf, sw, 2000);
		if (0x9000 == ret) {

		} else {

			return ret;
		}

		buf256_02[0] = (byte) 0x80;
		buf256_02[1] = (byte) 0xde;
		buf256_02[2] = (byte) 0x01;
		buf256_02[3] = (byte) authAndEnc;
		ret = keyManager.exchangeApdu(buf256_02, temp, buf, sw, 2000);
		if (0x9000 == ret) {

		} else {
			return ret;
		}
		return 0;
	}

	public int importGroupPublicKey(int keyId, byte[] dataToWrite, int len) {
		byte[] buf256_01 = new byte[256];
		byte[] buf = new byte[256];
		int[] sw = new int[2];
		int ret = 0;
		int temp = 5;
		int blockLen = 0xF0;

		// The first 240 bytes go in a chained block and the remaining len - 240 in the final one,
		// so len must be at least 240 and at most 495. For example, len 300 sends 240 then 60.
		int tailLen = len - blockLen;

		buf256_01[0] = (byte) 0x80;
		buf256_01[1] = (byte) 0xf5;
		buf256_01[2] = (byte) 0x00;
		buf256_01[3] = (byte) keyId;
		buf256_01[4] = (byte) 0x00;

		buf256_01[0] = (byte) 0x90;
		buf256_01[4] = (byte) blockLen;

		System.arraycopy(dataToWrite, 0, buf256_01, temp, blockLen);

		ret = keyManager.exchangeApdu(buf256_01, temp + blockLen, buf, sw,
				2000);
		if (0x9000 == ret) {

		} else {

			return ret;
		}

		buf256_01[0] = (byte) 0x80;
		buf256_01[4] = (byte) tailLen;
		System.arraycopy(dataToWrite, blockLen, buf256_01, temp, tailLen);
		ret = keyManager.exchangeApdu(buf256_01, temp + tailLen, buf, sw, 2000);
		if (0x9000 == ret) {

		} else {

			return ret;
		}
		return 0;
	}

	/**
	 * P1 is eccKeyId and P2 is groupKeyId; privateKey must hold at least 209 bytes. Returns 0 on
	 * success or the card status.
	 */
	public int importGroupPrivateKey(int eccKeyId, int groupKeyId, byte[] privateKey, int privateKeyLen) {
		byte[] buf256_01 = new byte[256];
		byte[] buf = new byte[256];
		int[] sw = new int[2];
		int ret = 0;
		int temp = 5;
		// Exactly 209 bytes of privateKey are sent, whatever its length.
		int blockLen = 209;

		buf256_01[0] = (byte) 0x80;
		buf256_01[1] = (byte) 0xf6;
		buf256_01[2] = (byte) eccKeyId;
		buf256_01[3] = (byte) groupKeyId;
		buf256_01[4] = (byte) blockLen;

		System.arraycopy(privateKey, 0, buf256_01, temp, blockLen);

		ret = keyManager.exchangeApdu(buf256_01, temp + blockLen, buf, sw,
				2000);
		if (0x9000 == ret) {

		} else {

			return ret;
		}

		return 0;
	}

	/**
	 * P1 and P2 name the private and public keys, and dataLen may be at most 251 to fit the
	 * 256-byte buffer. sw is written only on failure.
	 */
	public byte[] groupSign(int privateKeyId, int publicKeyId, byte[] data,
			int dataLen, int[] sw) {
		byte[] buf256_01 = new byte[256];
		byte[] buf = new byte[256];
		int[] respLen = new int[2];
		int ret = 0;
		int temp = 5;

		buf256_01[0] = (byte) 0x80;
		buf256_01[1] = (byte) 0xf2;
		buf256_01[2] = (byte) privateKeyId;
		buf256_01[3] = (byte) publicKeyId;
		buf256_01[4] = (byte) dataLen;

		System.arraycopy(data, 0, buf256_01, temp, dataLen);
		ret = keyManager.exchangeApdu(buf256_01, temp + dataLen, buf, respLen,
				2000);
		if (0x9000 == ret) {

		} else {
			sw[0] = ret;
			return null;
		}

		// The signature is the first respLen[0] bytes of the reply.
		byte[] retData = new byte[respLen[0]];
		System.arraycopy(buf, 0, retData, 0, respLen[0]);
		return retData;

	}

	public int groupVerify(int keyId, byte[] signature, int signatureLen,
			byte[] data, int dataLen) {
		byte[] buf256_01 = new byte[256];
		byte[] buf = new byte[256];
		int[] sw = new int[2];
		int ret = 0;
		int temp = 5;

		buf256_01[0] = (byte) 0x80;
		buf256_01[1] = (byte) 0xf4;
		buf256_01[2] = (byte) 0x00;
		buf256_01[3] = (byte) keyId;
		// Data is 0x20, signature, 0xC0, data, so signatureLen + dataLen may not exceed
		// 249.
		buf256_01[4] = (byte) (signatureLen + dataLen + 2);
		buf256_01[5] = (byte) 0x20;
		System.arraycopy(signature, 0, buf256_01, 6, signatureLen);

		buf256_01[6 + signatureLen] = (byte) 0xC0;

		System.arraycopy(data, 0, buf256_01, 7 + signatureLen,
				dataLen);

		// The total length is the header plus both payloads plus the two tag bytes; this call
		// waits up to 200000 where most others here use 2000.
		ret = keyManager.exchangeApdu(buf256_01, temp + signatureLen
				+ dataLen + 2, buf, sw, 200000);
		if (0x9000 == ret) {

		} else {
			return ret;
		}
		return 0;
	}

	/**
	 * Sends commandData under INS 32 with keyId as P2 and returns the reply trimmed to sw[0]
	 * bytes. A failing status yields null and the status itself is not reported.
	 */
	public byte[] sendDecryptCommand(byte[] commandData, int commandLen,
			byte keyId) {
		byte[] buf256_02 = new byte[512];
		byte[] buf = new byte[512];

		buf256_02[0] = (byte) 0x80;
		buf256_02[1] = (byte) 0x32;
		buf256_02[2] = (byte) 0x00;

		buf256_02[3] = (byte) 0x00;

		buf256_02[4] = (byte) 0x00;

		buf256_02[3] = keyId;

		buf256_02[4] = (byte) commandLen;

		int[] sw = new int[2];
		System.arraycopy(commandData, 0, buf256_02, 5, commandLen);

		int ret = keyManager.exchangeApdu(buf256_02, commandLen + 5, buf, sw, 200000);
		if (0x9000 == ret) {

		} else {

			return null;
		}

		byte[] responseBuf = new byte[sw[0]];
		System.arraycopy(buf, 0, responseBuf, 0, sw[0]);
		return responseBuf;
	}
	public byte[] sendEncryptCommand(byte[] commandData, int commandLen,
			byte keyId) {
		byte[] buf256_02 = new byte[512];
		byte[] buf = new byte[512];

		buf256_02[0] = (byte) 0x80;
		buf256_02[1] = (byte) 0x34;
		buf256_02[2] = (byte) 0x00;

		buf256_02[3] = (byte) 0x00;

		buf256_02[4] = (byte) 0x00;

		buf256_02[3] = keyId;

		// Same framing as sendDecryptCommand, with INS 0x34; commandLen is likewise limited to 255.
		buf256_02[4] = (byte) commandLen;

		int[] sw = new int[2];
		System.arraycopy(commandData, 0, buf256_02, 5, commandLen);

		int ret = keyManager.exchangeApdu(buf256_02, commandLen + 5, buf, sw, 200000);
		if (0x9000 == ret) {

		} else {

			return null;
		}

		byte[] responseBuf = new byte[sw[0]];
		System.arraycopy(buf, 0, responseBuf, 0, sw[0]);
		return responseBuf;
	}

	/**
	 * Returns 0 on success or the card status on failure.
	 */
	public int generatePaillierKey(int p1) {
		byte[] sendBuf = new byte[0x7d];

		byte[] recvBuf = new byte[256];
		int[] offset = new int[2];

		sendBuf[0] = (byte) 0x80;
		sendBuf[1] = (byte) 0x21;
		sendBuf[2] = (byte) p1;
		sendBuf[3] = paillierKeyId;
		sendBuf[4] = (byte) 0x00;
		// Only the 5-byte header is sent: P1 comes from the caller and P2 is paillierKeyId.
		int sw = keyManager.exchangeApdu(sendBuf, 5, recvBuf, offset, 200000);
		if (sw == 36864) {

		} else {

			return sw;
		}

		return 0;

	}


	public byte[] readPaillierPublicKey() {
		int[] offset = new int[2];
		// The fileSystem field is reassigned on each call, so it holds the CardCommander from the
		// latest read.
		fileSystem = CardCommander.getInstance(keyManager);
		// Reads 0x104 (260) bytes from offset 0 of file paillierKeyId + 1. offset[0] is 0 on success.
		byte[] cardInfo = fileSystem.readData(
				(short) (paillierKeyId + 1), (short) 0, 0x104,
				offset);
		if (offset[0] == 0) {
			return cardInfo;
		} else {
			return null;
		}
	}

	public byte[] paillierEncrypt(byte[] payload, int len) {
		byte[] sendBuf = new byte[256];
		byte[] recvBuf = new byte[256];
		int[] offset = new int[2];
		int sw = 0;

		sendBuf[0] = (byte) 0x80;
		sendBuf[1] = (byte) 0x22;
		sendBuf[2] = (byte) 0x00;
		// P2 is paillierKeyId + 1, and len may be at most 251.
		sendBuf[3] = (byte) (paillierKeyId + 1);
		sendBuf[4] = (byte) 0x00;
		sendBuf[4] = (byte) len;

		System.arraycopy(payload, 0, sendBuf, 5, len);

		sw = keyManager.exchangeApdu(sendBuf, 5 + len, recvBuf, offset, 200000);
		if (sw == 36864) {

		} else {

			return null;
		}
		// The reply length comes from offset[0]; any failing status gives null with no status
		// reported.
		byte[] retData = new byte[offset[0]];
		System.arraycopy(recvBuf, 0, retData, 0, offset[0]);

		return retData;
	}

	/**
	 * Example with len 500: two chained 240-byte blocks then a final 20-byte block. The replies
	 * are concatenated into a 1024-byte buffer, so their total must not exceed 1024.
	 */
	public byte[] paillierDecrypt(byte[] payload, int len) {
		byte[] sendBuf = new byte[256];
		byte[] recvBuf = new byte[256];
		int[] offset = new int[2];
		byte[] dataTemp = new byte[1024];
		int sw = 0;
		int blockCount = len / 0xF0;
		int lastBlockLen = len % 0xF0;
		int dataOffset = 0;

		for (int i = 0; i < blockCount; i++) {
			sendBuf[0] = (byte) 0x90;
			sendBuf[1] = (byte) 0x23;
			sendBuf[2] = (byte) 0x00;
			sendBuf[3] = paillierKeyId;
			sendBuf[4] = (byte) 0x00;
			sendBuf[4] = (byte) 0xF0;

			System.arraycopy(payload, i * 0xF0, sendBuf, 5, 0xF0);
			sw = keyManager.exchangeApdu(sendBuf, 5 + 0xF0, recvBuf, offset,
					200000);
			if (sw == 36864) {

			} else {

				return null;
			}
			System.arraycopy(recvBuf, 0, dataTemp, dataOffset, offset[0]);
			dataOffset += offset[0];
		}
		if (lastBlockLen != 0) {

			sendBuf[0] = (byte) 0x80;
			sendBuf[1] = (byte) 0x23;
			sendBuf[2] = (byte) 0x00;
			sendBuf[3] = paillierKeyId;
			sendBuf[4] = (byte) 0x00;
			sendBuf[4] = (byte) lastBlockLen;

			System.arraycopy(payload, blockCount * 0xF0, sendBuf, 5, lastBlockLen);

			sw = keyManager.exchangeApdu(sendBuf, 5 + lastBlockLen, recvBuf, offset, 200000);
			if (sw == 36864) {

			} else {

				return null;
			}
			System.arraycopy(recvBuf, 0, dataTemp, dataOffset, offset[0]);
			dataOffset += offset[0];

		}

		byte[] result = new byte[dataOffset];
		System.arraycopy(dataTemp, 0, result, 0, dataOffset);
		return result;
	}

	public byte[] paillierAdd(byte[] dataBuf1, int len1, byte[] dataBuf2,
			int len2) {
		int sw = 0;
		byte[] sendBuf = new byte[256];
		byte[] recvBuf = new byte[256];
		int[] offset = new int[2];
		// For example, len1 300 sends one 240-byte chained block and a final 60-byte block; the
		// replies to these upload commands are ignored.
		int blockCount1 = len1 / 0xF0;
		int blockRemain1 = len1 % 0xF0;
		int blockCount2 = len2 / 0xF0;
		int blockRemain2 = len2 % 0xF0;

		// Part one goes out with P1 0 and part two with P1 1, both in 240-byte blocks. P1 2 with
		// P2 paillierKeyId + 1 then returns the signature.
		for (int i = 0; i < blockCount1; i++) {
			sendBuf[0] = (byte) 0x90;
			sendBuf[1] = (byte) 0x2f;
			sendBuf[2] = (byte) 0x00;
			sendBuf[3] = (byte) 0x00;
			sendBuf[4] = (byte) 0x00;
			sendBuf[4] = (byte) 0xF0;
			System.arraycopy(dataBuf1, i * 0xF0, sendBuf, 5, 0xF0);
			sw = keyManager.exchangeApdu(sendBuf, 5 + 0xF0, recvBuf, offset, 200000);
			if (sw == 36864) {

			} else {

				return null;
			}
		}
		if (blockRemain1 != 0) {

			sendBuf[0] = (byte) 0x80;
			sendBuf[1] = (byte) 0x2f;
			sendBuf[2] = (byte) 0x00;
			sendBuf[3] = (byte) 0x00;
			sendBuf[4] = (byte) 0x00;
			sendBuf[4] = (byte) blockRemain1;

			System.arraycopy(dataBuf1, blockCount1 * 0xF0, sendBuf, 5, blockRemain1);

			sw = keyManager.exchangeApdu(sendBuf, 5 + blockRemain1, recvBuf, offset, 200000);
			if (sw == 36864) {

			} else {

				return null;
			}
		}

		for (int j = 0; j < blockCount2; j++) {
			sendBuf[0] = (byte) 0x90;
			sendBuf[1] = (byte) 0x2f;
			sendBuf[2] = (byte) 0x01;
			sendBuf[3] = (byte) 0x00;
			sendBuf[4] = (byte) 0x00;
			sendBuf[4] = (byte) 0xF0;

			System.arraycopy(dataBuf2, j * 0xF0, sendBuf, 5, 0xF0);

			sw = keyManager.exchangeApdu(sendBuf, 5 + 0xF0, recvBuf, offset, 200000);
			if (sw == 36864) {

			} else {

				return null;
			}
		}
		if (blockRemain2 != 0) {

			sendBuf[0] = (byte) 0x80;
			sendBuf[1] = (byte) 0x2f;
			sendBuf[2] = (byte) 0x01;
			sendBuf[3] = (byte) 0x00;
			sendBuf[4] = (byte) 0x00;
			sendBuf[4] = (byte) blockRemain2;

			System.arraycopy(dataBuf2, blockCount2 * 0xF0, sendBuf, 5, blockRemain2);

			sw = keyManager.exchangeApdu(sendBuf, 5 + blockRemain2, recvBuf, offset, 200000);
			if (sw == 36864) {

			} else {

				return null;
			}
		}

		// This header-only command uses P1 02; its reply, trimmed to offset[0] bytes, is the
		// result.
		sendBuf[0] = (byte) 0x80;
		sendBuf[1] = (byte) 0x2f;
		sendBuf[2] = (byte) 0x02;
		sendBuf[3] = (byte) (paillierKeyId + 1);
		sendBuf[4] = (byte) 0x00;
		sw = keyManager.exchangeApdu(sendBuf, 5, recvBuf, offset, 200000);
		if (sw == 36864) {

		} else {

			return null;
		}

		byte[] signature = new byte[offset[0]];
		System.arraycopy(recvBuf, 0, signature, 0, offset[0]);
		return signature;
	}

	/**
	 * Sends length bytes of data framed as tag 0x0B and a length byte under the same header as the
	 * message blocks. Returns 0 on success or the card status; length may be at most 253 so that
	 * Lc fits in one byte.
	 */
	int sendAuthBlock(byte[] data, int length) {
		byte[] sendBuf = new byte[7 + length + 3];
		byte[] recvBuf = new byte[256];
		int[] offset = new int[2];
		sendBuf[0] = (byte) 0x80;
		sendBuf[1] = (byte) 0x2a;
		sendBuf[2] = (byte) 0x9e;
		sendBuf[3] = (byte) 0xee;
		sendBuf[4] = (byte) (2 + length);
		sendBuf[5] = (byte) 0x0B;
		// Element 0 of shortToBytes is used as the length byte, as ByteUtils returns it.
		sendBuf[6] = ByteUtils.shortToBytes((short) length)[0];

		System.arraycopy(data, 0, sendBuf, 7, length);
		int sw = keyManager.exchangeApdu(sendBuf, 7 + length, recvBuf, offset, 200000);
		if (sw == 36864) {

		} else {
			return sw;
		}

		return 0;
	}

}
