/*
 * Runs the card-side security steps over keyManager.exchangeApdu and keeps their results in
 * SdkState. initCard must come first: it fetches a session key, reads the device information to
 * pick encryptType, and then either receives the 3DES key from the card or, after certificate
 * checks, sends a fresh 16-byte random wrapped with RSA, setting encryptEnabled when done.
 * verifyPin encrypts a card challenge under a key computed from that session key, and the key-list
 * and key-block methods read card files through CardCommander. respBuffer and statusWords are one
 * response area shared by several methods, so calls must not overlap.
 */
package wd.watchdata.com.api;

import android.os.SystemClock;

import cn.com.ValdaRia.WDMobileKeyAPI;

import java.security.PublicKey;
import java.util.Arrays;

import wd.watchdata.com.crypto.RsaUtils;
import wd.watchdata.com.crypto.SecureCipher;
import wd.watchdata.com.crypto.TripleDes;

/**
 * 卡安全会话
 */

public class CardSession {

    public WDKeyManager keyManager;

    /**
     * Response buffer and length array reused by verifyPin, isInitialPin and sendKeyCommand; each
     * call overwrites what the previous one left.
     */
    byte[] respBuffer = new byte[256];
    int[] statusWords = new int[2];

    byte[] sessionKey = null;
    int counter = 0;

    private static CardSession instance = null;

    /**
     * Timeouts passed to exchangeApdu; CardCommander uses longTimeout for every file command,
     * while initCard and the PIN command itself use a fixed 15000.
     */
    public static int shortTimeout = 500;
    public static int longTimeout = 1000;

    byte state = 0;
    byte[] challenge = new byte[16];

    public byte[] cachedData = null;

    public static CardSession getInstance(WDKeyManager keyManager) {
        if (instance == null) {
            instance = new CardSession(keyManager);
        }
        return instance;
    }

    public CardSession(WDKeyManager blKeyManager) {
        this.keyManager = blKeyManager;
    }

    /**
     * 16位CRC校验 (多项式 0x1021)
     */
    short crc16(byte[] data, short len) {
        int i = 0;
        short crc = 0;
        // Each byte is processed most significant bit first: the register shifts left, takes
        // 0x1021 when its top bit was set, and takes 0x1021 again when the current data bit is 1.
        do {
            int j = 0x0080;
            do {
                if ((crc & 0x8000) != 0) {
                    crc = (short) ((short) (crc << 1) ^ 0x1021);
                } else {
                    crc <<= 1;
                }
                // The byte goes in the last position of a four-byte buffer, which is converted
                // with ByteUtils.bytesToInt before the mask j tests one bit.
                byte[] c = new byte[4];
                c[3] = data[i];
                if ((ByteUtils.bytesToInt(c, 0) & j) != 0) {
                    crc ^= 0x1021;
                }
                j >>= 1;
            } while (j > 0);
            i++;
            len--;
        } while (len > 0);
        return crc;
    }

    /**
     * 建立卡安全会话
     */
    public int initCard() {

        byte[] certResponse = new byte[512];
        byte[] sbReturn = new byte[256];
        byte[] recvLength = new byte[2];
        byte[] sendBuffer = new byte[256];
        int[] recvLen = new int[2];
        byte[] keyBuffer = new byte[512];
        byte keyType = 0;
        byte[] signature;

        // 读取设备信息
        byte[] selectMF = new byte[] { //
                (byte) 0x80, //
                0x19, //
                0x00, //
                0x00, //
                0x00 //
        };

        byte[] kekRandom;
        byte[] kenRandom;
        // A host random already set in SdkState.challenge is reused; otherwise four fresh random
        // bytes are drawn. kenRandom is always drawn anew and is the key material this method
        // hands to the card.
        if (SdkState.challenge != null) {
            kekRandom = SdkState.challenge;
        } else {
            kekRandom = SecureCipher.randomBytes(4);
        }

        if (kekRandom == null)
            return 0x01;
        kenRandom = SecureCipher.randomBytes(16);
        if (kenRandom == null)
            return 0x01;

        byte[] cmdGetSessionkey = new byte[]{
                0x00, //
                0x12, //
                0x00, //
                0x00, //
                0x00 //
        };

        // The session-key request is retried once after 500 ms; a second failure returns its
        // status word.
        int status = keyManager.exchangeApdu(cmdGetSessionkey, cmdGetSessionkey.length, sbReturn, recvLen, 15000);
        if (status != 0x9000) {
            SystemClock.sleep(500);
            status = keyManager.exchangeApdu(cmdGetSessionkey, cmdGetSessionkey.length, sbReturn, recvLen, 15000);
            if (status != 0x9000) {
                return status;
            }
        }
        // Only the bytes the card returned are kept, and tripleDesKey is primed with kenRandom and
        // a bufferSize of 16 before any encryption type is known.
        SdkState.sessionKey = Arrays.copyOf(sbReturn, recvLen[0]);
        System.arraycopy(kenRandom, 0, SdkState.tripleDesKey, 0, kenRandom.length);
        SdkState.bufferSize = 0x10;

        int sw1 = 0xFF;
        status = keyManager.exchangeApdu(selectMF, selectMF.length, sbReturn, recvLen, 15000);
        if (status != 0x9000) {
            // Dividing by 0x100 leaves SW1; for 61xx the GET RESPONSE Le is SW2, the low byte, so
            // status 0x6120 asks for 0x20 bytes.
            sw1 = (int) status / 0x100;
            // 61xx: 取剩余响应数据
            if (sw1 == 0x61) {
                sendBuffer[0] = 0x00;
                sendBuffer[1] = (byte) 0xC0;
                sendBuffer[2] = 0x00;
                sendBuffer[3] = 0x00;
                sendBuffer[4] = (byte) (status & 0xFF);

                status = keyManager.exchangeApdu(sendBuffer, 5, sbReturn, recvLen, 15000);
            }

            if (status != 0x9000) {
                return status;
            }
        }

        byte[] deviceInfo = new byte[recvLen[0]];
        System.arraycopy(sbReturn, 0, deviceInfo, 0, recvLen[0]);
        String deviceText = new String(deviceInfo);

        // The device information is read as text: containing E01 selects type 1, E02 selects type
        // 2, and neither turns encryption off and returns 0 as success.
        if (deviceText.contains("E01")) {
            SdkState.encryptType = 0x01;
        } else if (deviceText.contains("E02")) {
            SdkState.encryptType = 0x02;
        } else {
            SdkState.encryptEnabled = 0;
            return 0;
        }

        if (SdkState.encryptType == 0x02) {
            sendBuffer[0] = (byte) 0x80;
            sendBuffer[1] = (byte) 0xEF;
            sendBuffer[2] = 0x00;
            sendBuffer[3] = 0x00;
            sendBuffer[4] = 0x04;
            sendBuffer[5] = kekRandom[0];
            sendBuffer[6] = kekRandom[1];
            sendBuffer[7] = kekRandom[2];
            sendBuffer[8] = kekRandom[3];
            // Encryption stays off while the key exchange runs and is switched on only by the
            // paths that complete it.
            SdkState.encryptEnabled = 0;

            status = keyManager.exchangeApdu(sendBuffer, 9, sbReturn, recvLen, 15000);
            if (status != 0x9000) {
                sw1 = (int) status / 0x100;
                if (sw1 == 0x61) {
                    sendBuffer[0] = 0x00;
                    sendBuffer[1] = (byte) 0xC0;
                    sendBuffer[2] = 0x00;
                    sendBuffer[3] = 0x00;
                    sendBuffer[4] = (byte) (status & 0xFF);

                    status = keyManager.exchangeApdu(sendBuffer, 5, sbReturn, recvLen, 15000);
                }

                if (status != 0x9000) {
                    return status;
                }
            }

            // The first two reply bytes are kept: byte 0 decides whether the certificate exchange
            // runs (0) or the kenRandom copy in tripleDesKey is used directly, and byte 1 becomes
            // SdkState.keyAlgorithm.
            recvLength[0] = sbReturn[0];
            recvLength[1] = sbReturn[1];
            keyType = recvLength[0];
            if (keyType == 00) {
                // 取设备证书
                sendBuffer[0] = (byte) 0x80;
                sendBuffer[1] = (byte) 0xEF;
                sendBuffer[2] = 0x01;
                sendBuffer[3] = 0x00;
                sendBuffer[4] = (byte) 0x87;

                status = keyManager.exchangeApdu(sendBuffer, 5, certResponse, recvLen, 15000);
                if (status != 0x9000) {
                    return status;
                }

                keyType = recvLength[1];
                // keyBuffer is laid out as key type, the four kekRandom bytes and the sixteen
                // kenRandom bytes; the CRC is taken over these 21 bytes now, before the RSA
                // ciphertext later overwrites bytes 5 onward.
                keyBuffer[0] = keyType;
                System.arraycopy(kekRandom, 0, keyBuffer, 1, 4);
                System.arraycopy(kenRandom, 0, keyBuffer, 5, 16);

                // Key Type + Host random + Ken random
                short hashCheckCode;
                hashCheckCode = crc16(keyBuffer, (short) (4 + 1 + 16));

                byte[] deviceCertificate = new byte[128];

                // The 128 bytes after a two-byte prefix of the device certificate reply are turned
                // into hex and used as the RSA public key that wraps kenRandom.
                System.arraycopy(certResponse, 2, deviceCertificate, 0, 128);

                PublicKey deviceCaPubKey = null;
                PublicKey deviceCertificatePubKey = null;

                RsaUtils rsa = new RsaUtils();

                String s = ByteUtils.bytesToHex(deviceCertificate, 128L);
                try {
                    deviceCaPubKey = RsaUtils.buildPublicKey(s, 128);
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0x01;
                }

                // 取卡证书
                sendBuffer[0] = (byte) 0x80;
                sendBuffer[1] = (byte) 0xEF;
                sendBuffer[2] = 0x01;
                sendBuffer[3] = 0x01;
                sendBuffer[4] = (byte) 0x80;

                byte[] runCardCertificate = new byte[128];

                status = keyManager.exchangeApdu(sendBuffer, 5, sbReturn, recvLen, 15000);
                if (status != 0x9000) {
                    return status;
                }

                System.arraycopy(sbReturn, 0, runCardCertificate, 0, 128);

                // 字节序反转
                byte[] reversedCardCertificate = new byte[128];
                // The card certificate is reversed byte by byte before it is passed as the data to
                // verify.
                for (int i = 0; i < 128; i++) {
                    reversedCardCertificate[i] = runCardCertificate[127 - i];
                }

                byte[] tmpMod = new byte[128];

                // CA public key modulus (placeholder value)
                byte[] caModulus = new byte[128];

                for (int i = 0; i < 128; i++) {
                    tmpMod[i] = caModulus[127 - i];
                }

                try {
                    deviceCertificatePubKey = RsaUtils.buildPublicKey(ByteUtils.bytesToHex(tmpMod, 128L), 128);
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0x01;
                }

                signature = new byte[128 + 7];

                // The signature argument is the first 135 bytes of the device certificate reply:
                // the two prefix bytes, the 128 key bytes read earlier and five more.
                System.arraycopy(certResponse, 0, signature, 0, 128 + 7);

                // A nonzero verification result aborts the exchange and is returned as the status.
                int result = RsaUtils.verifySignature(signature, deviceCertificatePubKey, reversedCardCertificate, 1024L, (byte) 4);
                if (result != 0) {
                    return result;
                }

                // 加密号码和crc码
                int count = 128;
                // The 128-byte RSA output replaces keyBuffer bytes 5 to 132 and the CRC follows at
                // 133 and 134, giving 1 + 4 + 128 + 2 = 135 (0x87) bytes, matching the Lc sent.
                System.arraycopy(RsaUtils.rsaEncrypt(deviceCaPubKey, rsa.pkcs1Pad(kenRandom, 16)), 0, keyBuffer, 5, count);

                // crc
                byte[] bTmp = ByteUtils.shortToBytes(hashCheckCode);
                keyBuffer[5 + count] = (byte) bTmp[1];
                keyBuffer[5 + count + 1] = (byte) bTmp[0];

                sendBuffer[0] = (byte) 0x80;
                sendBuffer[1] = (byte) 0xEF;
                sendBuffer[2] = (byte) 0x02;
                sendBuffer[3] = 0x01;
                sendBuffer[4] = (byte) 0x87;
                System.arraycopy(keyBuffer, 0, sendBuffer, 5, count + 7);

                // The command length is the 135 data bytes plus the 5-byte header, 140 in all.
                status = keyManager.exchangeApdu(sendBuffer, count + 7 + 5, sbReturn, recvLen, 15000);
                if (status != 0x9000) {
                    sw1 = (int) status / 0x100;
                    if (sw1 == 0x61) {
                        sendBuffer[0] = 0x00;
                        sendBuffer[1] = (byte) 0xC0;
                        sendBuffer[2] = 0x00;
                        sendBuffer[3] = 0x00;
                        sendBuffer[4] = (byte) (status & 0xFF);

                        status = keyManager.exchangeApdu(sendBuffer, 5, sbReturn, recvLen, 15000);
                    }

                    if (status != 0x9000) {
                        return status;
                    }

                    // On the 61xx route tripleDesKey still holds the kenRandom copied after the
                    // session-key request, so only the algorithm and the enabled flag are set.
                    SdkState.keyAlgorithm = recvLength[1];
                    SdkState.encryptEnabled = 1;

                    if (kenRandom != null)
                        Arrays.fill(kenRandom, (byte) 0);
                    return 0;
                }
                SdkState.keyAlgorithm = recvLength[1];
                System.arraycopy(kenRandom, 0, SdkState.tripleDesKey, 0, kenRandom.length);
                SdkState.bufferSize = 0x10;
                SdkState.encryptEnabled = 1;

                // kenRandom is zeroed once its copy sits in tripleDesKey.
                if (kenRandom != null)
                    Arrays.fill(kenRandom, (byte) 0);
                return 0;
            } else {
                SdkState.keyAlgorithm = recvLength[1];
                System.arraycopy(kenRandom, 0, SdkState.tripleDesKey, 0, kenRandom.length);
                SdkState.bufferSize = 0x10;
                SdkState.encryptEnabled = 1;
                if (kenRandom != null)
                    Arrays.fill(kenRandom, (byte) 0);
                return 0;
            }
        } else {

            // Type 1: the card is sent the data bytes 04 08, and its whole reply becomes
            // tripleDesKey, with bufferSize set to the reply length, replacing the kenRandom copy.
            sendBuffer[0] = (byte) 0x80;
            sendBuffer[1] = (byte) 0xEF;
            sendBuffer[2] = 0x00;
            sendBuffer[3] = 0x00;
            sendBuffer[4] = 0x02;
            sendBuffer[5] = 0x04;
            sendBuffer[6] = 0x08;

            status = keyManager.exchangeApdu(sendBuffer, 7, sbReturn, recvLen, 15000);
            if (status != 0x9000) {
                return status;
            }

            System.arraycopy(sbReturn, 0, SdkState.tripleDesKey, 0, recvLen[0]);
            SdkState.bufferSize = recvLen[0];

            SdkState.encryptEnabled = 1;

            return 0;
        }

    }

    /**
     * 加载密钥列表
     */
    public int loadKeyList() {
        String bits = "";

        CardCommander commander = CardCommander.getInstance(keyManager);
        int[] swBuf = new int[2];

        // Reads 32 bytes from file 6 at offset 0, four bytes per key record, so eight records fit;
        // SdkState.keyRecordCount decides how many are decoded.
        SdkState.keyIndexData = commander.readData((short) 6, (short) 0, 8 * 4, swBuf);
        byte[] indexData = SdkState.keyIndexData;
        // The list is rebuilt from scratch on every call.
        SdkState.keyRecords.clear();
        int count = SdkState.keyRecordCount;
        for (int i = 0; i < count; i++) {
            byte[] keyBytes = new byte[4];
            KeyRecord record = new KeyRecord();
            System.arraycopy(indexData, i * 4, keyBytes, 0, 4);
            byte[] aBuffer = new byte[4];
            aBuffer[0] = 0;
            aBuffer[1] = 0;
            aBuffer[2] = 0;
            aBuffer[3] = keyBytes[0];
            // The first byte of each record becomes an 8-character bit string, left-padded with
            // zeros, so fixed substrings pick out the fields.
            bits = Integer.toBinaryString((ByteUtils.bytesToInt(aBuffer, 0)));
            if (bits.length() < 8) {
                while (bits.length() < 8) {
                    bits = "0" + bits;
                }
            }
            record.state = bits.substring(6, 8); // 后2位
            record.keyType = bits.substring(3, 6); // 中间3位
            if (!(record.keyType.equals("000"))) {
                if (record.keyType.equals("111"))
                    record.keyBits = 0x100;
                if (record.keyType.equals("001"))
                    record.keyBits = 0x400;
                if (record.keyType.equals("010"))
                    record.keyBits = 0x800;
                record.certFileId = 0x1003 + i * 0x10;
            }
            // When both type fields are set, the second one's keyBits wins because it is checked
            // last. Example: record 1 with byte 0x45 (01000101) gives state 01, keyType 001
            // (0x400, certFileId 0x1013) and secondKeyType 010, so keyBits ends as 0x800 and
            // secondFileId is 0x101A.
            record.secondKeyType = bits.substring(0, 3); // 前3位
            if (!(record.secondKeyType.equals("000"))) {
                if (record.secondKeyType.equals("111"))
                    record.keyBits = 0x100;
                if (record.secondKeyType.equals("001"))
                    record.keyBits = 0x400;
                if (record.secondKeyType.equals("010"))
                    record.keyBits = 0x800;
                record.secondFileId = 0x100A + i * 0x10;
            }
            // Byte 1 of each record is not decoded; byte 2 is the key id and byte 3 the flags.
            record.keyId = keyBytes[2];
            record.flags = keyBytes[3];
            SdkState.keyRecords.add(record);
        }
        // Returns the status readData left in swBuf, 0 when the read went through.
        return swBuf[0];
    }

    public void saveKeyInfo(int id, KeyRecord record) {
        byte[] keyBuffer = new byte[4];
        // Packs the fields back in the order loadKeyList splits them, so 010 + 001 + 01 gives
        // 0x45; byte 1 is always written as 0x3F.
        String bits = record.secondKeyType + record.keyType + record.state; // 前3+中3+后2
        keyBuffer[2] = record.keyId;
        keyBuffer[3] = record.flags;
        keyBuffer[0] = (byte) Integer.parseInt(bits, 2);
        keyBuffer[1] = 0x3F;
        // Only the cached SdkState.keyIndexData changes, at slot id * 4; nothing is sent to the
        // card here.
        System.arraycopy(keyBuffer, 0, SdkState.keyIndexData, id * 4, 4);
    }

    public int verifyPin() {
        SecureCipher sc = new SecureCipher();

        byte[] command = new byte[] { //
                0x00, //
                (byte) 0xA4, //
                0x00, //
                0x00, //
                0x02, //
                0x4D, //
                0x01 };

        // Selects the file whose id bytes are 4D 01; a 61xx reply is followed by GET RESPONSE with
        // the low status byte as Le, and that reply's status is not checked.
        int status = keyManager.exchangeApdu(command, command.length, respBuffer, statusWords,
                CardSession.longTimeout);
        if (status != 0x9000 && status / 0x100 != 0x61) {
            return 0x01;
        }

        if (status / 0x100 == 0x61) {
            byte[] getResponse = new byte[] { //
                    0x00, //
                    (byte) 0xC0, //
                    0x00, //
                    0x00, //
                    0x0D };
            getResponse[4] = (byte) status;
            keyManager.exchangeApdu(getResponse, getResponse.length,
                    respBuffer, statusWords, CardSession.longTimeout);
        }

        // GET CHALLENGE
        byte[] challengeCmd = new byte[] { //
                0x00, //
                (byte) 0x84, //
                0x00, //
                0x00, //
                0x00 };
        // The challenge length follows the PIN mode: 16 bytes for SM4 and 8 for 3DES; any other
        // mode fails with 1.
        if (SdkState.pinVerifyMode == PinVerifyMode.VERIFYPIN_SM4_ECB) {
            challengeCmd[4] = 0x10;
        } else if (SdkState.pinVerifyMode == PinVerifyMode.VEIRFYPIN_3DES_ECB) {
            challengeCmd[4] = 0x08;
        } else {
            return 0x01;
        }
        status = keyManager.exchangeApdu(challengeCmd, challengeCmd.length, respBuffer,
                statusWords, CardSession.longTimeout);
        if (status != 0x9000 && status / 0x100 != 0x61)
            return 0x01;

        byte[] pinBlock;
        if (SdkState.pinVerifyMode == PinVerifyMode.VERIFYPIN_SM4_ECB) {
            pinBlock = new byte[16];
            System.arraycopy(respBuffer, 0, pinBlock, 0, pinBlock.length);
        } else if (SdkState.pinVerifyMode == PinVerifyMode.VEIRFYPIN_3DES_ECB) {
            pinBlock = new byte[8];
            System.arraycopy(respBuffer, 0, pinBlock, 0, pinBlock.length);
        } else {
            return 0x01;
        }

        // 用会话密钥加密随机数
        byte[] pinData;
        try {
            if (SdkState.pinVerifyMode == PinVerifyMode.VERIFYPIN_SM4_ECB) {
                WDMobileKeyAPI api = new WDMobileKeyAPI();

                // The encryption key is computed from SdkState.sessionKey, which initCard sets; if
                // it was never stored, the NullPointerException is caught below and 1 is returned.
                byte[] keyTmp = sc.computeMac(SdkState.sessionKey, SdkState.sessionKey.length);
                pinData = api.WDSM4Ciper(keyTmp, pinBlock, pinBlock.length, null, 0, 1);

            } else if (SdkState.pinVerifyMode == PinVerifyMode.VEIRFYPIN_3DES_ECB) {

                byte[] keyTmp = sc.computeMac(SdkState.sessionKey, SdkState.sessionKey.length);
                pinData = TripleDes.encryptEcb(keyTmp, pinBlock);

            } else {
                return 0x01;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return 0X01;
        }

        int sw1;
        if (SdkState.pinVerifyMode == PinVerifyMode.VERIFYPIN_SM4_ECB) {
            // The command keeps CLA, P1 and P2 at 0, uses INS 0x82 and carries the encrypted
            // challenge as data: 5 + 16 = 21 bytes for SM4, or 5 + 8 = 13 for 3DES.
            command = new byte[21]; // pin 16
            command[1] = (byte) 0x82;
            command[4] = 0x10;
            System.arraycopy(pinData, 0, command, 5, 16);
            sw1 = keyManager.exchangeApdu(command,
                    command.length, respBuffer, statusWords, 15000);

        } else if (SdkState.pinVerifyMode == PinVerifyMode.VEIRFYPIN_3DES_ECB) {
            command = new byte[13]; // pin 8
            command[1] = (byte) 0x82;
            command[4] = 0x08;
            System.arraycopy(pinData, 0, command, 5, 8);
            sw1 = keyManager.exchangeApdu(command,
                    command.length, respBuffer, statusWords, 15000);
        } else {
            return 0X01;
        }
        // Unlike initCard, every failure here becomes 1 rather than the card's status word; 0x9000
        // and any 61xx count as success.
        if ((sw1 != 0x9000) && (sw1 / 0x100 != 0x61))
            return 0x01;

        return 0;
    }

    public boolean isInitialPin() {
        byte[] pinStateCommand = new byte[]{ //
                0x00, //
                0x20, //
                (byte) 0x80, //
                0x02, //
                0x00 //
        };

        // Returns true only when the command answers 0x9000 and the second response byte is not 1;
        // any other status gives false.
        if (keyManager.exchangeApdu(pinStateCommand, pinStateCommand.length, respBuffer, statusWords,
                CardSession.shortTimeout) == 0x9000) {

            if (respBuffer[1] == 0x01)
                return false;
            else
                return true;
        } else
            return false;
    }

    public byte[] readKeyBlock(int fileId, int keyLength, int[] result){
        int len = 0;
        // Bytes to read: 68 for a 256-bit key, otherwise keyLength / 8 + 7, so 1024 gives 135 and
        // 2048 gives 263, which readData fetches as 224 plus 39.
        if(keyLength == 256){
            len = 68;
        }
        else
            len = keyLength/8 + 7;

        CardCommander cardCommander = CardCommander.getInstance(keyManager);
        byte[] keyContent = cardCommander.readData((short) fileId, (short)0, (int)len, result);
        return keyContent;
    }

    public byte[] sendKeyCommand(int keyLength, byte keyId, byte tag, int[] sw){
        byte[] command =new byte[6];

        command[0] = (byte)0x80;
        command[1] = (byte)0xCE;
        command[2] = (byte)0x00;
        command[3] = keyId;
        // P1 is 0 for 1024 and 1 for 2048; any other length, 256 included, switches INS to 0xAE
        // with P1 0x02.
        if(keyLength == 1024){
            command[2] = (byte)(0x00);
        }
        else if(keyLength == 2048){
            command[2] = (byte)(0x01);
        }
        else{
            command[1] = (byte)0xAE;
            command[2] |= 0x02;
        }

        command[4] = 0x00;

        // Only the first 5 of the 6 command bytes are sent: the header with Le 0.
        int status = keyManager.exchangeApdu(command, 5, respBuffer, statusWords,
                CardSession.longTimeout);
        // On 0x9000 the key data is read from file keyId + 1 and sw carries readData's status;
        // otherwise sw[0] takes the command's status and null is returned.
        if(status == 0x9000){
            byte[] keyContent = readKeyBlock(keyId + 1, keyLength, sw);
            return keyContent;
        }

        sw[0] = status;
        return null;
    }
}
