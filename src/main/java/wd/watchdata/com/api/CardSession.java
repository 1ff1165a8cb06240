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

    byte[] respBuffer = new byte[256];
    int[] statusWords = new int[2];

    byte[] sessionKey = null;
    int counter = 0;

    private static CardSession instance = null;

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
    short crc16(byte[] Pchar, short len) {
        int i = 0;
        short Crc = 0;
        do {
            int j = 0x0080;
            do {
                if ((Crc & 0x8000) != 0) {
                    Crc = (short) ((short) (Crc << 1) ^ 0x1021);
                } else {
                    Crc <<= 1;
                }
                byte[] c = new byte[4];
                c[3] = Pchar[i];
                if ((ByteUtils.bytesToInt(c, 0) & j) != 0) {
                    Crc ^= 0x1021;
                }
                j >>= 1;
            } while (j > 0);
            i++;
            len--;
        } while (len > 0);
        return Crc;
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
        new SecureCipher();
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

        int status = keyManager.exchangeApdu(cmdGetSessionkey, cmdGetSessionkey.length, sbReturn, recvLen, 15000);
        if (status != 0x9000) {
            SystemClock.sleep(500);
            status = keyManager.exchangeApdu(cmdGetSessionkey, cmdGetSessionkey.length, sbReturn, recvLen, 15000);
            if (status != 0x9000) {
                return status;
            }
        }
        SdkState.sessionKey = Arrays.copyOf(sbReturn, recvLen[0]);
        System.arraycopy(kenRandom, 0, SdkState.tripleDesKey, 0, kenRandom.length);
        SdkState.bufferSize = 0x10;

        int sw1 = 0xFF;
        status = keyManager.exchangeApdu(selectMF, selectMF.length, sbReturn, recvLen, 15000);
        if (status != 0x9000) {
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

        byte[] DeviceInfo = new byte[recvLen[0]];
        System.arraycopy(sbReturn, 0, DeviceInfo, 0, recvLen[0]);
        String S = new String(DeviceInfo);

        if (S.contains("E01")) {
            SdkState.encryptType = 0x01;
        } else if (S.contains("E02")) {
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
                keyBuffer[0] = keyType;
                System.arraycopy(kekRandom, 0, keyBuffer, 1, 4);
                System.arraycopy(kenRandom, 0, keyBuffer, 5, 16);

                // Key Type + Host random + Ken random
                short hashCheckCode;
                hashCheckCode = crc16(keyBuffer, (short) (4 + 1 + 16));

                byte[] deviceCertificate = new byte[128];

                System.arraycopy(certResponse, 2, deviceCertificate, 0, 128);

                PublicKey deviceCaPubKey = null;
                PublicKey deviceCertificatePubKey = null;

                RsaUtils rsCommander = new RsaUtils();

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

                System.arraycopy(certResponse, 0, signature, 0, 128 + 7);

                int result = RsaUtils.verifySignature(signature, deviceCertificatePubKey, reversedCardCertificate, 1024L, (byte) 4);
                if (result != 0) {
                    return result;
                }

                // 加密号码和crc码
                int count = 128;
                System.arraycopy(RsaUtils.rsaEncrypt(deviceCaPubKey, rsCommander.pkcs1Pad(kenRandom, 16)), 0, keyBuffer, 5, count);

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
        String A12 = "";

        CardCommander commander = CardCommander.getInstance(keyManager);
        int[] swBuf = new int[2];

        SdkState.aesKey = commander.readData((short) 6, (short) 0, 8 * 4, swBuf);
        byte[] K = SdkState.aesKey;
        SdkState.logList.clear();
        int count = SdkState.blockSize;
        for (int i = 0; i < count; i++) {
            byte[] keyBytes = new byte[4];
            DeviceInfo deviceInfo = new DeviceInfo();
            System.arraycopy(K, i * 4, keyBytes, 0, 4);
            byte[] aBuffer = new byte[4];
            aBuffer[0] = 0;
            aBuffer[1] = 0;
            aBuffer[2] = 0;
            aBuffer[3] = keyBytes[0];
            A12 = Integer.toBinaryString((ByteUtils.bytesToInt(aBuffer, 0)));
            if (A12.length() < 8) {
                while (A12.length() < 8) {
                    A12 = "0" + A12;
                }
            }
            deviceInfo.name = A12.substring(6, 8); // 后2位
            deviceInfo.address = A12.substring(3, 6); // 中间3位
            if (!(deviceInfo.address.equals("000"))) {
                if (deviceInfo.address.equals("111"))
                    deviceInfo.minorVersion = 0x100;
                if (deviceInfo.address.equals("001"))
                    deviceInfo.minorVersion = 0x400;
                if (deviceInfo.address.equals("010"))
                    deviceInfo.minorVersion = 0x800;
                deviceInfo.majorVersion = 0x1003 + i * 0x10;
            }
            deviceInfo.uuid = A12.substring(0, 3); // 前3位
            if (!(deviceInfo.uuid.equals("000"))) {
                if (deviceInfo.uuid.equals("111"))
                    deviceInfo.minorVersion = 0x100;
                if (deviceInfo.uuid.equals("001"))
                    deviceInfo.minorVersion = 0x400;
                if (deviceInfo.uuid.equals("010"))
                    deviceInfo.minorVersion = 0x800;
                deviceInfo.rssi = 0x100A + i * 0x10;
            }
            deviceInfo.statusFlags = keyBytes[2];
            deviceInfo.typeFlags = keyBytes[3];
            SdkState.logList.add(deviceInfo);
        }
        return swBuf[0];
    }

    public void saveKeyInfo(int id, DeviceInfo deviceInfo) {
        byte[] keyBuffer = new byte[4];
        String A12 = deviceInfo.uuid + deviceInfo.address + deviceInfo.name; // 前3+中3+后2
        keyBuffer[2] = deviceInfo.statusFlags;
        keyBuffer[3] = deviceInfo.typeFlags;
        keyBuffer[0] = (byte) Integer.parseInt(A12, 2);
        keyBuffer[1] = 0x3F;
        System.arraycopy(keyBuffer, 0, SdkState.aesKey, id * 4, 4);
    }

    public int verifyPin() {
        SecureCipher sc = new SecureCipher();

        byte[] smPinData = new byte[] { //
                0x00, //
                (byte) 0xA4, //
                0x00, //
                0x00, //
                0x02, //
                0x4D, //
                0x01 };

        int status = keyManager.exchangeApdu(smPinData, smPinData.length, respBuffer, statusWords,
                CardSession.longTimeout);
        if (status != 0x9000 && status / 0x100 != 0x61) {
            return 0x01;
        }

        if (status / 0x100 == 0x61) {
            byte[] smPinData1 = new byte[] { //
                    0x00, //
                    (byte) 0xC0, //
                    0x00, //
                    0x00, //
                    0x0D };
            smPinData1[4] = (byte) status;
            keyManager.exchangeApdu(smPinData1, smPinData1.length,
                    respBuffer, statusWords, CardSession.longTimeout);
        }

        // GET CHALLENGE
        byte[] challengeCmd = new byte[] { //
                0x00, //
                (byte) 0x84, //
                0x00, //
                0x00, //
                0x00 };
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
            smPinData = new byte[21]; // pin 16
            smPinData[1] = (byte) 0x82;
            smPinData[4] = 0x10;
            byte[] verifyPin = smPinData;
            System.arraycopy(pinData, 0, verifyPin, 5, 16);
            sw1 = keyManager.exchangeApdu(verifyPin,
                    verifyPin.length, respBuffer, statusWords, 15000);

        } else if (SdkState.pinVerifyMode == PinVerifyMode.VEIRFYPIN_3DES_ECB) {
            smPinData = new byte[13]; // pin 8
            smPinData[1] = (byte) 0x82;
            smPinData[4] = 0x08;
            byte[] verifyPin = smPinData;
            System.arraycopy(pinData, 0, verifyPin, 5, 8);
            sw1 = keyManager.exchangeApdu(verifyPin,
                    verifyPin.length, respBuffer, statusWords, 15000);
        } else {
            return 0X01;
        }
        if ((sw1 != 0x9000) && (sw1 / 0x100 != 0x61))
            return 0x01;

        return 0;
    }

    public boolean isPinBlocked() {
        byte[] smData = new byte[]{ //
                0x00, //
                0x20, //
                (byte) 0x80, //
                0x02, //
                0x00 //
        };

        if (keyManager.exchangeApdu(smData, smData.length, respBuffer, statusWords,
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
        if(keyLength == 256){
            len = 68;
        }
        else
            len = keyLength/8 + 7;

        CardCommander cardCommander = CardCommander.getInstance(keyManager);
        byte[] keyContent = cardCommander.readData((short) fileId, (short)0, (int)len, result);
        return keyContent;
    }

    public byte[] sendKeyCommand(int keyLength, byte pvn, byte tag, int[] sw){
        byte[] sendjm =new byte[6];

        sendjm[0] = (byte)0x80;
        sendjm[1] = (byte)0xCE;
        sendjm[2] = (byte)0x00;
        sendjm[3] = pvn;
        if(keyLength == 1024){
            sendjm[2] = (byte)(0x00);
        }
        else if(keyLength == 2048){
            sendjm[2] = (byte)(0x01);
        }
        else{
            sendjm[1] = (byte)0xAE;
            sendjm[2] |= 0x02;
        }

        sendjm[4] = 0x00;

        int status = keyManager.exchangeApdu(sendjm, 5, respBuffer, statusWords,
                CardSession.longTimeout);
        if(status == 0x9000){
            byte[] keyContent = readKeyBlock(pvn + 1, keyLength, sw);
            return keyContent;
        }

        sw[0] = status;
        return null;
    }
}
