/*
 * Derives a 16-byte value from a caller key by chaining a key shuffle, message digests and
 * Triple-DES encryption. It also offers helpers for random bytes, digests and big-endian int
 * reads. computeMac first calls mixKey, which spreads the key over a 256-byte table, XORs it with
 * keyTable, encrypts it with 3DES ECB, hashes it with MD5 and encrypts it again with 3DES CBC.
 * computeMac then shuffles a copy of the key, hashes it with SHA-1 and uses the result as the key
 * for a final CBC pass over mixKey's output. Both methods depend on the constructor setting
 * keyTable to 128 bytes and tableSize to 256.
 */
package wd.watchdata.com.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class SecureCipher {
    /**
     * These ids are what digest switches on: 3, 4 and 5 select MD5, SHA-1 and SHA-256, while 2 and
     * any other value yield null.
     */
    public int hashIdNone; /**< 无HASH标识*/
    public int hashIdReserved; /**< 保留*/
    public int hashIdMd5; /**< MD5*/
    public int hashIdSha1; /**< SHA1*/
    public int hashIdSha256; /**< SHA256 */
    private static SecureCipher instance = null;
    public int typeOne;
    public int typeTwo;
    public int typeThree;
    public int typeFour;
    public int typeFive;
    public int typeSix;
    public int typeSeven;
    public int modeOne;
    public int modeTwo;
    public int modeThree;
    public int modeFour;
    public int modeFive;
    public int modeSix;
    public int modeSeven;

    byte[] sBox;
    // key material for key mixing and MAC derivation (128B)
    byte[] keyTable;
    int tableSize;

    public SecureCipher() {
        hashIdNone = 0x01;
        hashIdReserved = 0x02;
        hashIdMd5 = 0x03;
        hashIdSha1 = 0x04;
        hashIdSha256 = 0x05;

        typeOne = 1;
        typeTwo = 2;
        typeThree = 3;
        typeFour = 4;
        typeFive = 5;
        typeSix = 6;
        typeSeven = 7;
        modeOne = 1;
        modeTwo = 2;
        modeThree = 3;
        modeFour = 4;
        modeFive = 5;
        modeSix = 6;
        modeSeven = 7;
        desCipher = new TripleDes();
        byte[] s = new byte[128];

        s[0] = 0x2a;
        s[1] = (byte) 0xe0;
        s[2] = 0x3f;
        s[3] = (byte) 0xa8;
        s[4] = (byte) 0xc9;
        s[5] = (byte) 0x9a;
        s[6] = 0x7e;
        s[7] = 0x54;
        s[8] = 0x36;
        s[9] = 0x5d;
        s[10] = 0x1a;
        s[11] = (byte) 0xa8;
        s[12] = 8;
        s[14] = 0x26;
        s[15] = (byte) 0x9d;
        s[16] = 0x67;
        s[17] = 8;
        s[18] = 0x50;
        s[19] = 0x34;
        s[20] = (byte) 0xa9;
        s[21] = (byte) 0x8e;
        s[22] = (byte) 0xf7;
        s[23] = 0x43;
        s[24] = 0x33;
        s[25] = 0x70;
        s[26] = (byte) 0xf5;
        s[27] = 0x17;
        s[28] = 3;
        s[29] = 0x41;
        s[30] = (byte) 0x99;
        s[31] = 0x40;
        s[32] = (byte) 0xd9;
        s[33] = (byte) 0xa0;
        s[34] = 0x52;
        s[35] = (byte) 0xd5;
        s[36] = (byte) 0xfd;
        s[37] = (byte) 0x90;
        s[38] = 0x7a;
        s[39] = (byte) 0xcd;
        s[40] = (byte) 0xb6;
        s[41] = 0x3b;
        s[42] = 0x4e;
        s[43] = 0x37;
        s[44] = 0x71;
        s[45] = (byte) 0x8e;
        s[46] = 0x41;
        s[47] = 0x75;
        s[48] = 0x2c;
        s[49] = 0xf;
        s[50] = 0x78;
        s[51] = (byte) 0xc2;
        s[52] = 0x61;
        s[53] = 0x4;
        s[54] = 0x5e;
        s[55] = (byte) 0xcd;
        s[56] = 0x56;
        s[57] = (byte) 0xd6;
        s[58] = 0x10;
        s[59] = 0x62;
        s[60] = (byte) 0xa8;
        s[61] = 0x5c;
        s[62] = (byte) 0xcb;
        s[63] = (byte) 0xba;
        s[64] = (byte) 0xed;
        s[65] = (byte) 0xbd;
        s[66] = 0x59;
        s[67] = (byte) 0xc8;
        s[68] = 0x7c;
        s[69] = 0x5b;
        s[70] = 0x44;
        s[71] = (byte) 0xa3;
        s[72] = 0x47;
        s[73] = (byte) 0x9b;
        s[74] = 0x26;
        s[75] = 0x7b;
        s[76] = 0x11;
        s[77] = (byte) 0xad;
        s[78] = (byte) 0xc5;
        s[79] = 0x37;
        s[80] = 0x4c;
        s[81] = (byte) 0xe0;
        s[82] = (byte) 0xd8;
        s[83] = 0x2d;
        s[84] = (byte) 0xf4;
        s[85] = 0x9;
        s[86] = 0x13;
        s[87] = (byte) 0xa6;
        s[88] = 0x11;
        s[89] = (byte) 0x84;
        s[90] = 0x25;
        s[91] = 0x7a;
        s[92] = (byte) 0x86;
        s[93] = 0x7b;
        s[94] = 0x14;
        s[95] = (byte) 0x9e;
        s[96] = (byte) 0xfb;
        s[97] = (byte) 0xba;
        s[98] = 0x65;
        s[99] = 0x19;
        s[100] = (byte) 0xcf;
        s[101] = (byte) 0xd7;
        s[102] = (byte) 0x89;
        s[103] = (byte) 0x88;
        s[104] = 0x3e;
        s[105] = (byte) 0x99;
        s[106] = 0x33;
        s[107] = (byte) 0x82;
        s[108] = (byte) 0xf0;
        s[109] = (byte) 0x86;
        s[110] = 0x6a;
        s[111] = (byte) 0xfa;
        s[112] = (byte) 0xe4;
        s[113] = 0x1a;
        s[114] = 0x65;
        s[115] = (byte) 0x8c;
        s[116] = (byte) 0xcc;
        s[117] = 0x32;
        s[118] = 0x4;
        s[119] = (byte) 0xfe;
        s[120] = (byte) 0xa7;
        s[121] = 0x5f;
        s[122] = (byte) 0x8f;
        s[123] = 0x37;
        s[124] = 0x47;
        s[125] = 0x50;
        s[126] = 0xf;
        s[127] = 0x12;
        sBox = s;

        // mixKey reads keyTable at i % 128 and at indices 32..47, and computeMac reads indices
        // 46..77, so every access falls within these 128 bytes.
        byte[] stmp = new byte[128];
        keyTable = stmp;

        // mixKey returns null for any table size other than 256, and computeMac uses this value
        // for its table lengths and for the final copy offset.
        tableSize = 256;
    }

    /**
     * Fills size bytes from a SHA1PRNG SecureRandom. The exception is only printed, so the method
     * returns null when that algorithm is unavailable.
     */
    public static byte[] randomBytes(int size) {
        SecureRandom sr = null;
        byte[] rBytes = null;
        try {
            sr = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        if (sr != null) {
            rBytes = new byte[size];

            sr.nextBytes(rBytes);
        }

        return rBytes;
    }

    /**
     * 获得HASH结果（不含AlgoID）
     * @param idHash 哈希算法id
     * @param indata 待哈希数据
     * @param inlen 待哈希数据长度
     * @return 哈希结果
     */
    public static byte[] digest(int idHash, byte[] indata, int inlen) {
        MessageDigest mDigest = null;
        byte[] hash = null;
        // Only the first inlen bytes are copied, so indata may be longer than what is hashed;
        // mixKey relies on this to hash 256 of its 264 encrypted bytes.
        byte[] tmpIn = new byte[inlen];
        System.arraycopy(indata, 0, tmpIn, 0, inlen);

        switch (idHash) {
            case 2:
                // reserved: no digest
                break;
            case 3:
                try {
                    mDigest = MessageDigest.getInstance("MD5");
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                mDigest.update(tmpIn);
                hash = mDigest.digest();
                break;
            case 4:
                try {
                    mDigest = MessageDigest.getInstance("SHA-1");
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                mDigest.update(tmpIn);
                hash = mDigest.digest();
                break;
            case 5:
                try {
                    mDigest = MessageDigest.getInstance("SHA-256");
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                mDigest.update(tmpIn);
                hash = mDigest.digest();
                break;
            default:
                return null;
        }

        return hash;
    }

    /**
     * Turns a key of len bytes into a 272-byte block. The 256-byte table is encrypted under ECB
     * and PKCS5 padding grows it to 264 bytes; the CBC pass pads those 264 bytes to 272. Returns
     * null when tableSize is not 256, when len is 0, or when either encryption throws.
     */
    byte[] mixKey(int tableSize, byte[] key, int len) {
        // 16B
        int i;
        int x;
        byte token[] = new byte[16];
        byte[] rc4 = new byte[tableSize];
        byte[] tmpBuf = null;
        byte[] iv = null;
        byte tmp3des[] = null;

        if (tableSize != 256) {
            return null;
        }
        if (len == 0) {
            return null;
        }

        byte tmpover[] = new byte[4];
        // tmpover carries one byte in its low position, so readInt gives that byte's unsigned
        // value 0..255. For example, i = 3 with a token byte of 0x02 gives x = 6, and rc4[3] takes
        // key[6 % len].
        for (i = 0; i < tableSize; i++) {
            tmpover[3] = token[i % 16];
            x = i * (readInt(tmpover, 0));
            rc4[i] = key[(x % len)];
        }
        // keyTable's 128 bytes are applied twice across the 256-byte table.
        for (i = 0; i < tableSize; i++) {
            rc4[i] ^= keyTable[i % 128];
        }

        // tmpsk is a 16-byte key built from token and keyTable bytes 32..47; TripleDes stretches
        // it to 24 bytes by repeating its first 8 bytes.
        byte tmpsk[] = new byte[16];
        for (x = 0; x < 16; x++) {
            for (i = 0; i < 16; i++) {
                tmpsk[i] = (byte) (token[i] ^ keyTable[i + 32]);
            }
        }

        try {
            tmp3des = TripleDes.encryptEcb(tmpsk, rc4);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // MD5 over the first 256 of the 264 ECB bytes gives 16 bytes. Only the first 8 of them
        // become the CBC IV for re-encrypting the full 264 bytes.
        tmpBuf = digest(this.hashIdMd5, tmp3des, tableSize);
        if (tmpBuf == null) {
            return null;
        }

        try {
            iv = TripleDes.encryptCbc(tmpsk, tmpBuf, tmp3des);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return iv;

    }

    /**
     * RC4加密接口
     * @param key 加密密钥
     * @param keylen 加密密钥长度
     * @return MAC值
     */
    public byte[] computeMac(byte[] key, int keylen) {
        int i;
        int j = 0;
        int k;
        int lenend = tableSize;
        byte state[] = new byte[tableSize];
        byte key_s[] = new byte[tableSize];

        byte macKey32a[] = new byte[32];
        byte macKey32b[] = new byte[32];
        byte mac16[] = new byte[16];

        byte mkey[] = null;
        byte rkey[] = null;
        byte tmpKey[] = null;

        byte tmp;
        // Only keys of 8 to 64 bytes are accepted. key must hold at least keylen bytes, because
        // key_s cycles through key[i % keylen].
        if ((keylen > 64) || (keylen < 8)) {
            return null;
        }
        // 混合密钥，获得密钥
        mkey = mixKey(lenend, key, keylen);
        // 获得混合密钥

        // 密钥初始化
        byte sj[] = new byte[4];
        byte tmpKey2[] = new byte[4];
        // state becomes the identity 0..255 and key_s repeats the key out to 256 bytes; for
        // example, with a 10-byte key, key_s[10] is key[0].
        for (i = 0; i < lenend; i++) {
            state[i] = (byte) i;
            key_s[i] = key[i % keylen];
        }

        // sj and tmpKey2 carry one byte in their low position, so readInt returns it unsigned. j
        // adds state[i], which equals i, and the unsigned key_s[i] modulo 256, and then key_s[i]
        // and key_s[j] swap. For example, i = 0 with key_s[0] = 5 gives j = 5. Only key_s changes;
        // state stays the identity.
        for (i = 0; i < lenend; i++) {

            sj[3] = state[i];
            tmpKey2[3] = key_s[i];
            j = (j + readInt(sj, 0) + readInt(tmpKey2, 0)) % lenend;
            tmp = key_s[i];
            key_s[i] = key_s[j];
            key_s[j] = tmp;
        }
        // 密钥初始化完成

        // 生成并获得密钥
        tmpKey = digest(hashIdSha1, key_s, lenend);
        // The SHA-1 of the shuffled table is a 20-byte key, of which TripleDes uses bytes 0..15.
        // keyTable bytes 46..53 are the ones that end up as the CBC IV.
        System.arraycopy(keyTable, 46, macKey32b, 0, 32);
        try {
            rkey = TripleDes.encryptCbc(tmpKey, macKey32b, mkey);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // mkey is 272 bytes, so CBC with PKCS5 padding yields 280 bytes. lenend - 32 = 224, so the
        // returned MAC is bytes 224..239 of that output.
        System.arraycopy(rkey, lenend - 32, mac16, 0, 16);
        return mac16;
    }

    /**
     * Reads four bytes big-endian starting at offer, so b needs at least offer + 4 bytes. With
     * only the last byte set, for example {0, 0, 0, (byte) 0xF0}, it returns 240 rather than -16.
     */
    public static int readInt(byte[] b, int offer) {
        int mask = 0xff;
        int temp = 0;
        int n = 0;
        for (int i = offer; i < offer + 4; i++) {
            n <<= 8;
            temp = b[i] & mask;
            n |= temp;
        }
        return n;
    }

    public TripleDes desCipher;

}
