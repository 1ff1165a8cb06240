/*
 * Runs smart-card PIN verification and PIN change as APDUs sent through WDKeyManager.exchangeApdu,
 * choosing SM4 or 3DES from the global SdkState.pinVerifyMode. Both flows first turn the PIN into
 * a 16-byte key. The default PIN "00000000" is padded with 0xFF, and any other PIN goes through
 * SecureCipher.digest. They then fetch a random challenge with GET CHALLENGE and encrypt it with
 * that key to prove the PIN. changePin also encrypts a block holding the new PIN and appends a
 * 4-byte MAC. Every exchange reuses the shared response buffer, so challenge bytes are copied out
 * before the next command overwrites them.
 */
package wd.watchdata.com.api;

import cn.com.ValdaRia.WDMobileKeyAPI;

import java.util.Arrays;

import wd.watchdata.com.crypto.MacUtils;
import wd.watchdata.com.crypto.SecureCipher;
import wd.watchdata.com.crypto.TripleDes;

public class PinVerifier {
    public WDKeyManager keyManager;
    /**
     * Receives every card reply for this instance; right after GET CHALLENGE its first bytes are
     * the challenge.
     */
    byte[] response = new byte[256];
    int[] responseLength = new int[2];
    private static PinVerifier instance = null;
    private static SecureCipher helper = null;

    public PinVerifier(WDKeyManager keyManager) {
        this.keyManager = keyManager;
    }

    /**
     * Keeps the first instance created; later calls return it unchanged and ignore their
     * keyManager argument.
     */
    public static PinVerifier getInstance(WDKeyManager keyManager) {
        if (instance == null) {
            instance = new PinVerifier(keyManager);
        }
        return instance;
    }

    /**
     * Returns 0 when the VERIFY reply is 36864 (0x9000), 1 when the digest fails, and otherwise
     * the card's status word; pinReference is placed in P2 of the VERIFY command.
     */
    public int verifyPin(String pin, byte pinReference) {
        int sw;
        byte[] cmd;
        byte[] cryptogram;
        byte[] pinData;
        byte[] pinKey;
        int ret = 0;
        // The default PIN is padded with 0xFF instead of being digested
        if (pin.equals("00000000")) {
            // Example: "00000000" gives the eight ASCII digits followed by eight 0xFF bytes,
            // exactly one 16-byte key.
            pinData = new byte[16];
            Arrays.fill(pinData, (byte) -1);
            System.arraycopy(pin.getBytes(), 0, pinData, 0, pin.getBytes().length);
        } else {
            pinData = SecureCipher.digest(5, pin.getBytes(), pin.getBytes().length);
            if (pinData == null) {
                return 1;
            }
        }
        pinKey = new byte[16];
        // Only the first 16 bytes are taken as the key, so the digest result must be at least 16
        // bytes long.
        System.arraycopy(pinData, 0, pinKey, 0, 16);
        if (SdkState.pinVerifyMode == PinVerifyMode.VERIFYPIN_SM4_ECB) {
            // GET CHALLENGE, 16 bytes
            cmd = new byte[5];
            // INS 0x84 with CLA, P1 and P2 left zero; byte 4 is Le, the number of challenge bytes
            // requested.
            cmd[1] = (byte) -124;
            cmd[4] = (byte) 16;
            sw = this.keyManager.exchangeApdu(cmd, cmd.length, this.response, this.responseLength, 15000);
            if (sw == 36864) {
                byte[] challenge = new byte[16];
                System.arraycopy(this.response, 0, challenge, 0, 16);
                try {
                    cryptogram = new WDMobileKeyAPI().WDSM4Ciper(pinKey, challenge, challenge.length, null, 0, 1);
                    // Sized for the 5-byte header plus the 16-byte cryptogram; the 3DES branch
                    // uses 13 = 5 + 8.
                    cmd = new byte[21];
                } catch (Exception e) {
                    e.printStackTrace();
                    return sw;
                }
            } else {
                return sw;
            }
        } else if (SdkState.pinVerifyMode == PinVerifyMode.VEIRFYPIN_3DES_ECB) {
            // GET CHALLENGE, 8 bytes
            cmd = new byte[5];
            cmd[1] = (byte) -124;
            cmd[4] = (byte) 8;
            sw = this.keyManager.exchangeApdu(cmd, cmd.length, this.response, this.responseLength, 15000);
            if (sw == 36864) {
                cryptogram = new byte[8];
                System.arraycopy(this.response, 0, cryptogram, 0, 8);
                try {
                    cryptogram = TripleDes.encryptEcb(pinKey, cryptogram);
                    cmd = new byte[13];
                } catch (Exception e2) {
                    e2.printStackTrace();
                    return sw;
                }
            } else {
                return sw;
            }
        } else {
            return ret;
        }
        // The key is wiped as soon as the cryptogram exists, because the VERIFY command needs only
        // the cryptogram.
        Arrays.fill(pinKey, (byte) 0);
        // VERIFY with the encrypted challenge
        cmd[0] = (byte) 0;
        cmd[1] = (byte) 32;
        cmd[2] = (byte) 0;
        cmd[3] = pinReference;
        if (SdkState.pinVerifyMode == PinVerifyMode.VERIFYPIN_SM4_ECB) {
            cmd[4] = (byte) 16;
            System.arraycopy(cryptogram, 0, cmd, 5, 16);
        } else if (SdkState.pinVerifyMode == PinVerifyMode.VEIRFYPIN_3DES_ECB) {
            cmd[4] = (byte) 8;
            System.arraycopy(cryptogram, 0, cmd, 5, 8);
        } else {
            return sw;
        }
        // This exchange overwrites response, so the challenge must already have been consumed
        // above.
        sw = this.keyManager.exchangeApdu(cmd, cmd.length, this.response, this.responseLength, 15000);
        ret = 0;
        if (sw != 36864) {
            return sw;
        }
        return ret;
    }

    /**
     * Appends 0x80 and then zeros up to the next multiple of 16, and always adds at least one
     * byte. For example, dataLen 25 becomes 32 with 7 pad bytes, while dataLen 32 becomes 48 with
     * a full 16-byte pad block, which the 17-byte PADDING array covers.
     */
    byte[] pad(byte[] originByte, int dataLen) {
        byte[] PADDING = new byte[]{Byte.MIN_VALUE, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
        byte[] paddedData = new byte[(dataLen + (16 - (dataLen % 16)))];
        System.arraycopy(originByte, 0, paddedData, 0, dataLen);
        System.arraycopy(PADDING, 0, paddedData, dataLen, paddedData.length - dataLen);
        return paddedData;
    }

    /**
     * Fixes the command size up front. For SM4 it is 5 header bytes, 32 encrypted bytes and a
     * 4-byte MAC, giving 41; this holds for a new PIN of up to 15 bytes. For 3DES it is 5 + 8
     * cryptogram + 16 encrypted bytes + 4 MAC = 33. Returns 0 on success, 1 on local errors, and
     * otherwise the card status.
     */
    public int changePin(String currentPin, String newPin) {
        byte[] cmd;
        if (SdkState.pinVerifyMode == PinVerifyMode.VERIFYPIN_SM4_ECB) {
            cmd = new byte[41];
        } else if (SdkState.pinVerifyMode == PinVerifyMode.VEIRFYPIN_3DES_ECB) {
            cmd = new byte[33];
        } else {
            return 1;
        }
        byte[] hash;
        // The default PIN is padded with 0xFF instead of being digested
        if (currentPin.contentEquals("00000000")) {
            SecureCipher.digest(5, newPin.getBytes(), newPin.length());
            hash = new byte[16];
            Arrays.fill(hash, (byte) -1);
            System.arraycopy(currentPin.getBytes(), 0, hash, 0, currentPin.length());
        } else {
            hash = SecureCipher.digest(5, currentPin.getBytes(), currentPin.length());
            SecureCipher.digest(5, newPin.getBytes(), newPin.length());
        }
        byte[] tempPinData = new byte[16];
        byte[] newPinBytes = newPin.getBytes();
        // As in verifyPin, the first 16 bytes of the current-PIN value become the key for every
        // cryptographic step below.
        System.arraycopy(hash, 0, tempPinData, 0, 16);
        byte[] cryptogram;
        int ret;
        if (SdkState.pinVerifyMode == PinVerifyMode.VERIFYPIN_SM4_ECB) {
            // GET CHALLENGE, 16 bytes
            byte[] challengeCmd = new byte[5];
            challengeCmd[1] = (byte) -124;
            challengeCmd[4] = (byte) 16;
            // The challenge request waits CardSession.longTimeout, while the final change command
            // waits 15000.
            ret = this.keyManager.exchangeApdu(challengeCmd, challengeCmd.length, this.response, this.responseLength, CardSession.longTimeout);
            if (ret != 36864) {
                return ret;
            }
            byte[] challenge = new byte[16];
            System.arraycopy(this.response, 0, challenge, 0, 16);
            try {
                cryptogram = new WDMobileKeyAPI().WDSM4Ciper(tempPinData, challenge, challenge.length, null, 0, 1);
            } catch (Exception e) {
                e.printStackTrace();
                return 1;
            }
        } else if (SdkState.pinVerifyMode == PinVerifyMode.VEIRFYPIN_3DES_ECB) {
            // GET CHALLENGE, 8 bytes
            byte[] challengeCmd = new byte[5];
            challengeCmd[1] = (byte) -124;
            challengeCmd[4] = (byte) 8;
            ret = this.keyManager.exchangeApdu(challengeCmd, challengeCmd.length, this.response, this.responseLength, CardSession.longTimeout);
            if (ret != 36864) {
                return ret;
            }
            byte[] challenge = new byte[8];
            System.arraycopy(this.response, 0, challenge, 0, 8);
            try {
                cryptogram = TripleDes.encryptEcb(tempPinData, challenge);
            } catch (Exception e2) {
                e2.printStackTrace();
                return 1;
            }
        } else {
            return 1;
        }
        // Re-read from response, which still holds the challenge because no exchange has run since
        // GET CHALLENGE.
        byte[] challengeBlock = new byte[16];
        byte[] zeroBlock = new byte[16];
        if (SdkState.pinVerifyMode == PinVerifyMode.VERIFYPIN_SM4_ECB) {
            System.arraycopy(this.response, 0, challengeBlock, 0, 16);
        } else if (SdkState.pinVerifyMode == PinVerifyMode.VEIRFYPIN_3DES_ECB) {
            // The 8-byte 3DES challenge is written twice to fill the 16-byte block.
            System.arraycopy(this.response, 0, challengeBlock, 0, 8);
            System.arraycopy(this.response, 0, challengeBlock, 8, 8);
        } else {
            return 1;
        }
        // Length byte, challenge block, then the new PIN
        byte[] signData = new byte[16 + newPinBytes.length + 1];
        // Example: an 8-byte new PIN gives a 25-byte signData whose leading length byte is 24,
        // which pad then extends to 32.
        signData[0] = (byte) (16 + newPinBytes.length);
        System.arraycopy(challengeBlock, 0, signData, 1, 16);
        for (int i = 0; i < newPinBytes.length; i++) {
            signData[17 + i] = newPinBytes[i];
        }
        byte[] paddedSignData = pad(signData, 16 + newPinBytes.length + 1);
        byte[] encryptedSignData;
        if (SdkState.pinVerifyMode == PinVerifyMode.VERIFYPIN_SM4_ECB) {
            try {
                encryptedSignData = new WDMobileKeyAPI().WDSM4Ciper(tempPinData, paddedSignData, paddedSignData.length, null, 0, 1);
            } catch (Exception e3) {
                e3.printStackTrace();
                return 1;
            }
        } else if (SdkState.pinVerifyMode == PinVerifyMode.VEIRFYPIN_3DES_ECB) {
            try {
                encryptedSignData = TripleDes.encryptEcb(tempPinData, zeroBlock);
            } catch (Exception e4) {
                e4.printStackTrace();
                return 1;
            }
        } else {
            return 1;
        }
        // Header of the change command; in the SM4 branch these header bytes fall inside the MAC
        // input below.
        cmd[0] = (byte) -124;
        cmd[1] = (byte) 36;
        cmd[2] = (byte) 0;
        cmd[3] = (byte) 2;
        if (SdkState.pinVerifyMode == PinVerifyMode.VERIFYPIN_SM4_ECB) {
            cmd[4] = (byte) 36;
            // Copies paddedSignData.length bytes, so with 32 encrypted bytes the data fills
            // offsets 5 to 36.
            System.arraycopy(encryptedSignData, 0, cmd, 5, paddedSignData.length);
            try {
                // The MAC is taken over the first 37 bytes, header plus encrypted data, with
                // challengeBlock passed in, and its first 4 bytes close the command at offset 37.
                System.arraycopy(new WDMobileKeyAPI().WDSM4Ciper(tempPinData, cmd, 37, challengeBlock, challengeBlock.length, 3), 0, cmd, 37, 4);
            } catch (Exception e5) {
                e5.printStackTrace();
                return 1;
            }
        } else if (SdkState.pinVerifyMode == PinVerifyMode.VEIRFYPIN_3DES_ECB) {
            // Lc 28 counts the 8-byte cryptogram, the 16-byte encrypted block and the 4-byte MAC.
            cmd[4] = (byte) 28;
            System.arraycopy(cryptogram, 0, cmd, 5, 8);
            System.arraycopy(encryptedSignData, 0, cmd, 13, 16);
            byte[] mac;
            try {
                // Retail MAC over the first 29 bytes, header included, keyed with tempPinData and
                // given challengeBlock; the first 4 bytes go to offsets 29 to 32.
                mac = MacUtils.retailMac(challengeBlock, cmd, 29, tempPinData);
            } catch (Exception e6) {
                e6.printStackTrace();
                return 1;
            }
            System.arraycopy(mac, 0, cmd, 29, 4);
        } else {
            return 1;
        }
        ret = this.keyManager.exchangeApdu(cmd, cmd.length, this.response, this.responseLength, 15000);
        if (ret != 36864) {
            // A zero from exchangeApdu would read as success to callers, so it is replaced by the
            // non-zero code 25089.
            if (ret == 0) {
                return 25089;
            }
            return ret;
        }
        return 0;
    }
}
