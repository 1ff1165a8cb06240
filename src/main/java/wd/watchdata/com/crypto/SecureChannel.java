/*
 * Xors data with a keystream drawn from a 256-byte permutation in the manner of RC4: keySchedule
 * builds the permutation and streamXor advances it. permuteKey keys a separate 32-entry
 * permutation. initState or updateState must run first to key the shared static rcState;
 * encryptBlock and decryptBlock then start from rcStateCopy, so all instances share one stream.
 * readInt is how unsigned byte values are read.
 */
package wd.watchdata.com.crypto;

/**
 * 加密器
 */
public class SecureChannel {
	static int idleMode = 0;
	static int encryptMode = 1;
	static int macMode = 2;

	static int blockSize = 32;

	static KeyBuffer permState = new KeyBuffer();
	static KeyBuffer permStateCopy;
	/**
	 * rcState is the stream being advanced and rcStateCopy is where each block starts. initState
	 * and updateState make them the same object, so advancing one advances the other.
	 */
	static StreamState rcState = new StreamState();
	static StreamState rcStateCopy = new StreamState();

	static byte zeroByte = (byte) idleMode;

	static byte[][] tableOne = {
			{ 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0 },
	};

	// key rows; row 0 seeds the stream state in MAC mode
	static byte[][] tableTwo = {
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },

	};

	byte bitMask1 = (byte) 0x01;
	byte bitMask2 = (byte) 0x02;
	byte bitMask4 = (byte) 0x04;
	byte bitMask8 = (byte) 0x08;
	byte bitMask16 = (byte) 0x10;
	byte bitMask32 = (byte) 0x20;
	byte bitMask64 = (byte) 0x40;
	byte bitMask128 = (byte) 0x80;
	byte[] initPerm = new byte[blockSize];

	byte[] finalPerm = new byte[blockSize];

	public SecureChannel() {

		initPerm[0] = (byte) 0x18;
		initPerm[1] = (byte) 0x10;
		initPerm[2] = (byte) 0x08;
		initPerm[4] = (byte) 0x19;
		initPerm[5] = (byte) 0x11;
		initPerm[6] = (byte) 0x09;
		initPerm[7] = (byte) 0x01;
		initPerm[8] = (byte) 0x1a;
		initPerm[9] = (byte) 0x12;
		initPerm[10] = (byte) 0x0a;
		initPerm[11] = (byte) 0x02;
		initPerm[12] = (byte) 0x1b;
		initPerm[13] = (byte) 0x13;
		initPerm[14] = (byte) 0x0b;
		initPerm[15] = (byte) 0x03;
		initPerm[16] = (byte) 0x1c;
		initPerm[17] = (byte) 0x14;
		initPerm[18] = (byte) 0x0c;
		initPerm[19] = (byte) 0x04;
		initPerm[20] = (byte) 0x1d;
		initPerm[21] = (byte) 0x15;
		initPerm[22] = (byte) 0x0d;
		initPerm[23] = (byte) 0x05;
		initPerm[24] = (byte) 0x1e;
		initPerm[25] = (byte) 0x16;
		initPerm[26] = (byte) 0x0e;
		initPerm[27] = (byte) 0x06;
		initPerm[28] = (byte) 0x1f;
		initPerm[29] = (byte) 0x17;
		initPerm[30] = (byte) 0x0f;
		initPerm[31] = (byte) 0x07;

		finalPerm[0] = (byte) 0x03;
		finalPerm[1] = (byte) 0x07;
		finalPerm[2] = (byte) 0x0b;
		finalPerm[3] = (byte) 0x0f;
		finalPerm[4] = (byte) 0x13;
		finalPerm[5] = (byte) 0x17;
		finalPerm[6] = (byte) 0x1b;
		finalPerm[7] = (byte) 0x1f;
		finalPerm[8] = (byte) 0x02;
		finalPerm[9] = (byte) 0x06;
		finalPerm[10] = (byte) 0x0a;
		finalPerm[11] = (byte) 0x0e;
		finalPerm[12] = (byte) 0x12;
		finalPerm[13] = (byte) 0x16;
		finalPerm[14] = (byte) 0x1a;
		finalPerm[15] = (byte) 0x1e;
		finalPerm[16] = (byte) 0x01;
		finalPerm[17] = (byte) 0x05;
		finalPerm[18] = (byte) 0x09;
		finalPerm[19] = (byte) 0x0d;
		finalPerm[20] = (byte) 0x11;
		finalPerm[21] = (byte) 0x15;
		finalPerm[22] = (byte) 0x19;
		finalPerm[23] = (byte) 0x1d;
		finalPerm[25] = (byte) 0x04;
		finalPerm[26] = (byte) 0x08;
		finalPerm[27] = (byte) 0x0c;
		finalPerm[28] = (byte) 0x10;
		finalPerm[29] = (byte) 0x14;
		finalPerm[30] = (byte) 0x18;
		finalPerm[31] = (byte) 0x1c;

	}

	/**
	 * init perm key
	 * 
	 * @param key
	 * @param length
	 * @param state
	 * @return
	 */
	static KeyBuffer permuteKey(byte[] key, int length, KeyBuffer state) {
		byte[] tempData = new byte[32];

		System.arraycopy(state.data, 0, tempData, 0, 32);

		// Refills the entries with i*i+1 truncated to a byte, discarding prior contents. For
		// example, i = 20 gives 401, which is stored as 145.
		for (int i = 0; i < blockSize; i++) {
			tempData[i] = (byte) (i * i + 1);
		}

		int tempIndex;
		int keyIndex;
		byte a;
		state.offset = 0;
		state.length = 0;
		keyIndex = 0;
		tempIndex = 0;

		byte[] bA = new byte[4];
		byte[] bD = new byte[4];
		// Key-driven swaps over the 32 entries: tempIndex accumulates the key byte plus the
		// current entry, modulo 32. The key is cycled by keyIndex modulo length, so length must be
		// positive and at most key.length.
		for (int i = 0; i < blockSize; i++) {

			bA[3] = key[keyIndex];
			bD[3] = tempData[i];

			tempIndex = (readInt(bA, 0) + readInt(bD, 0) + tempIndex)
					% blockSize;

			a = tempData[i];
			tempData[i] = tempData[tempIndex];
			tempData[tempIndex] = a;

			keyIndex = (keyIndex + 1) % (length);
		}
		System.arraycopy(tempData, 0, state.data, 0, 32);

		return state;
	}

	/**
	 * init state
	 * 
	 * @param key
	 * @param state
	 * @param length
	 * @return
	 */
	static StreamState keySchedule(byte[] key, StreamState state, int length) {
		byte a;
		short i = 0;
		int j = 0;
		int keyIndex = 0;

		byte[] tempData = new byte[256];
		System.arraycopy(state.state, 0, tempData, 0, 256);
		// Restarts from the identity permutation 0..255 and resets both indices, so any earlier
		// state is discarded.
		for (i = 0; i < 256; i++)
			tempData[i] = (byte) i;

		state.iIndex = 0;
		state.jIndex = 0;
		keyIndex = 0;
		j = 0;

		byte[] bA = new byte[4];
		byte[] bD = new byte[4];
		for (i = 0; i < 256; i++) {

			bA[3] = key[keyIndex];
			bD[3] = tempData[i];

			// j accumulates the unsigned key byte plus the entry, modulo 256. For example, key
			// byte 0xF0, entry 0x20 and j 0 give (240 + 32) % 256 = 16.
			j = ((readInt(bA, 0) + readInt(bD, 0)) + j) % 256;

			a = tempData[i];
			tempData[i] = tempData[j];
			tempData[j] = a;
			keyIndex = (keyIndex + 1) % (length);
		}

		System.arraycopy(tempData, 0, state.state, 0, 256);

		return state;
	}

	/**
	 * xor data and stream state
	 * 
	 * @param data
	 * @param length
	 * @param state
	 * @return
	 */
	StreamState streamXor(byte[] data, int length, StreamState state) {
		byte a;
		int iIndex;
		int jIndex;

		byte[] tempData = new byte[256];
		iIndex = state.iIndex;
		jIndex = state.jIndex;
		System.arraycopy(state.state, 0, tempData, 0, 256);

		byte[] bA = new byte[4];
		byte[] bD = new byte[4];
		// For each byte: step i, add S[i] to j, swap the two entries, then xor the byte with
		// S[(S[i]+S[j]) % 256]. data changes in place, and the table and indices are written back
		// to state.
		for (int i = 0; i < length; i++) {
			iIndex = (iIndex + 1) % 256;

			bA[3] = tempData[iIndex];
			jIndex = (readInt(bA, 0) + jIndex) % 256;
			a = tempData[iIndex];
			tempData[iIndex] = tempData[jIndex];
			tempData[jIndex] = a;
			bA[3] = tempData[iIndex];
			bD[3] = tempData[jIndex];
			data[i] = (byte) (data[i] ^ tempData[(readInt(bA, 0) + readInt(
					bD, 0))
					% 256]);
		}
		System.arraycopy(tempData, 0, state.state, 0, 256);

		state.iIndex = iIndex;
		state.jIndex = jIndex;

		return state;
	}

	/**
	 * init
	 * 
	 * @param key
	 * @param cState
	 * @return
	 */
	public byte initState(byte[] key, int cState) {
		byte status = 0;

		// Encrypt mode only keys the 32-entry permState from the first 16 key bytes and leaves the
		// stream state untouched.
		if (cState == encryptMode) {
			permState = permuteKey(key, 16, permState);
			permStateCopy = permState;
		}

		if (cState == macMode) {
			// MAC mode keys the stream with row 0, xors the first 16 key bytes with its keystream,
			// then rekeys from that result. Because keySchedule restarts from the identity
			// permutation, the first schedule matters only through those xored bytes. key must
			// hold at least 16 bytes.
			rcState = keySchedule(tableTwo[0], rcState, 16);

			byte[] scratch = new byte[64];
			System.arraycopy(key, 0, scratch, 0, 16);

			rcStateCopy = rcState;
			rcState = streamXor(scratch, 16, rcState);
			rcState = keySchedule(scratch, rcState, 16);

			rcStateCopy = rcState;
		}

		return status;
	}

	/**
	 * update state
	 * 
	 * @param newState
	 * @param length
	 * @return
	 */
	public byte updateState(byte[] newState, int length) {

		// Rekeys from length bytes of newState and makes rcStateCopy the same object, so the next
		// block starts from this fresh schedule; always returns 0.
		rcState = keySchedule(newState, rcState, length);
		rcStateCopy = rcState;
		byte returnValue = zeroByte;
		return returnValue;
	}

	/**
	 * encode header
	 */
	public int encodeHeader(byte size, byte[] header) {

		// Accepts sizes 1 to 0x13 and returns 1. Any other size leaves header unchanged and
		// returns 0.
		if (size <= 0x00 || size > 0x13)
			return 0;

		if (size <= 0x03) {

			header[0] = (byte) (header[0] + size);

		} else if (size <= 0x13) {
			// For sizes 4 to 0x13, flag 0x04 moves to 0x20, 0x40 is set and size - 4 is added. For
			// example, header 0x04 with size 6 gives 0x62.
			if ((header[0] & bitMask4) != 0) {
				header[0] = (byte) (header[0] & (byte) ~bitMask4);
				header[0] = (byte) (header[0] | bitMask32);
			}

			header[0] = (byte) (header[0] | bitMask64);

			header[0] = (byte) (header[0] + (size - 4));
		}

		return 1;
	}

	/**
	 * encrypt block
	 * 
	 * @param valueIn
	 * @param valueLen
	 * @param valueOutSize
	 * @param cState
	 * @return
	 */
	public byte[] encryptBlock(byte[] valueIn, int valueLen,
			int[] valueOutSize, int cState) {

		byte[] returnValue = new byte[valueLen];

		byte[] mask = new byte[valueLen];
		valueOutSize[0] = valueLen;

		System.arraycopy(valueIn, 0, returnValue, 0, valueLen);

		StreamState savedState = new StreamState();
		rcState = rcStateCopy;
		savedState.iIndex = rcState.iIndex;
		savedState.jIndex = rcState.jIndex;

		System.arraycopy(rcState.state, 0, savedState.state, 0, 256);

		if (cState == idleMode) {
			// Idle mode never transforms bytes 0 and 4 and xors bytes 1 to 3 first. Because byte 4
			// stays plain, decryptBlock reads the same value and takes the same branch.
			if (valueLen <= 4)
				return null;

			System.arraycopy(returnValue, 1, mask, 0, 3);
			rcState = streamXor(mask, 3, rcState);
			System.arraycopy(mask, 0, returnValue, 1, 3);

			// If byte 4 is nonzero or the block is at most 6 bytes, the stream is rewound and
			// bytes 5 onward are xored from the starting state. rcStateCopy becomes that starting
			// state, so the next block begins there again. For example, length 10 with byte 4 = 1
			// xors bytes 1 to 3 and 5 to 9, both from the same start.
			if (returnValue[4] != (byte) 0x00 || valueLen <= 6) {
				rcState.iIndex = savedState.iIndex;
				rcState.jIndex = savedState.jIndex;

				System.arraycopy(savedState.state, 0, rcState.state, 0, 256);

				rcStateCopy = savedState;
				System.arraycopy(returnValue, 5, mask, 0, valueLen - 5);
				rcState = streamXor(mask, valueLen - 5, rcState);
				System.arraycopy(mask, 0, returnValue, 5, valueLen - 5);
			} else {
				// Otherwise bytes 5 and 6 stay plain and bytes 7 onward continue the keystream.
				// This also advances rcStateCopy, since it is the same object as rcState.
				System.arraycopy(returnValue, 7, mask, 0, valueLen - 7);
				rcState = streamXor(mask, valueLen - 7, rcState);
				System.arraycopy(mask, 0, returnValue, 7, valueLen - 7);
			}
		} else {
			// Other modes xor the whole block and advance the shared stream.
			rcState = streamXor(returnValue, valueLen, rcState);
		}

		return returnValue;
	}

	/**
	 * decrypts block
	 * 
	 * @param valueIn
	 * @param valueLen
	 * @param valueOutSize
	 * @param cState
	 * @return
	 */
	public byte[] decryptBlock(byte[] valueIn, int valueLen,
			int[] valueOutSize, byte cState) {

		byte[] returnValue = new byte[valueLen];

		byte[] mask = new byte[valueLen];

		valueOutSize[0] = valueLen;
		System.arraycopy(valueIn, 0, returnValue, 0, valueLen);
		rcState = rcStateCopy;

		// In idle mode valueLen must be at least 5, because bytes 1 to 4 are read before any
		// length check.
		if (cState == idleMode) {
			StreamState savedState = new StreamState();
			savedState.iIndex = rcState.iIndex;
			savedState.jIndex = rcState.jIndex;
			System.arraycopy(rcState.state, 0, savedState.state, 0, 256);

			System.arraycopy(returnValue, 1, mask, 0, 3);
			rcState = streamXor(mask, 3, rcState);
			System.arraycopy(mask, 0, returnValue, 1, 3);

			if (returnValue[4] != zeroByte || valueLen <= 6) {
				rcState.iIndex = savedState.iIndex;
				rcState.jIndex = savedState.jIndex;
				System.arraycopy(savedState.state, 0, rcState.state, 0, 256);
				rcStateCopy = savedState;

				System.arraycopy(returnValue, 5, mask, 0, valueLen - 5);
				rcState = streamXor(mask, valueLen - 5, rcState);
				System.arraycopy(mask, 0, returnValue, 5, valueLen - 5);
			} else {
				if (cState == macMode) {
					rcState = rcStateCopy;
				}

				System.arraycopy(returnValue, 7, mask, 0, valueLen - 7);
				rcState = streamXor(mask, valueLen - 7, rcState);
				System.arraycopy(mask, 0, returnValue, 7, valueLen - 7);
			}

		} else {
			rcState = streamXor(returnValue, valueLen, rcState);
		}

		return returnValue;
	}

	/**
	 * Reads 4 bytes big-endian. Callers write only buf[3] and leave the higher bytes zero, so the
	 * result is that byte's unsigned value; for example, (byte)0xF0 gives 240.
	 */
	public static int readInt(byte[] buf, int offset) {
		int value = 0;
		for (int i = offset; i < offset + 4; i++) {
			value <<= 8;
			value |= (buf[i] & 0xFF);
		}
		return value;
	}

}
