package wd.watchdata.com.api;

/**
 * 卡交互命令指令 帮助类
 */

public class CardCommander{
    private static CardCommander instance = null;

    public WDKeyManager keyManager;

    public int chunkSize = 224;

    public CardCommander(WDKeyManager keyManager) {
        this.keyManager = keyManager;
    }

    public static CardCommander getInstance(WDKeyManager keyManager) {
        if (instance == null) {
            instance = new CardCommander(keyManager);
        }
        return instance;
    }

    /**
     * Reads a block of data from the file with given ID
     */
    public byte[] readData(short fileId, short offset, int length, int[] swBuf) {
        byte[] dataBuf = null;
        int sw = 0;
        byte[] recvBuffer = new byte[256];
        short chunkLen;
        int index = 0;
        int[] recvLen = new int[2];

        swBuf[0] = 0;
        if (fileId != (short) 0xFFFF) {

            byte[] fileIdBuffer = ByteUtils.shortToBytes(fileId);

            // SELECT FILE
            byte[] cmd_selectvfs = new byte[] { //
                    0x00, //
                    (byte) 0xA4, //
                    0x00, //
                    0x00, //
                    0x02, //
                    (byte) fileIdBuffer[1], //
                    (byte) fileIdBuffer[0] //
            };
            sw = keyManager.exchangeApdu(cmd_selectvfs, cmd_selectvfs.length, recvBuffer, recvLen, CardSession.longTimeout);
            if (sw != 0x9000) {
                swBuf[0] = sw;
                return null;
            }
        }

        dataBuf = new byte[length];
        int remaining = length;
        byte[] abbuffer;
        while (remaining > 0) {
            if (remaining > chunkSize) {
                chunkLen = (short) chunkSize;
            } else {
                chunkLen = (short) remaining;
            }

            byte[] LC = ByteUtils.shortToBytes(chunkLen);
            byte Lc = LC[0];
            abbuffer = ByteUtils.shortToBytes(offset);

            // READ BINARY
            byte[] cmd_read = new byte[] { //
                    0x00, //
                    (byte) 0xB0, //
                    abbuffer[1], //
                    abbuffer[0], //
                    Lc //
            };
            sw = keyManager.exchangeApdu(cmd_read, 5, recvBuffer, recvLen, CardSession.longTimeout);
            if (sw != 0x9000) {
                swBuf[0] = sw;
                if (sw != 0xEEEE) {
                    return null;
                }
            }
            System.arraycopy(recvBuffer, 0, dataBuf, index, (int) (recvLen[0]));

            index += chunkLen;
            offset += chunkLen;
            remaining -= chunkLen;
        }
        return dataBuf;
    }

    /**
     * Creates the file with the given ID and size on the card
     */
    public int setKeyPolicy(short fileId, int length) {
        int sw = 0;

        byte[] selectFileResponse = new byte[256];
        int[] selectFileResponseLength = new int[2];

        byte[] fileIdBuffer = ByteUtils.shortToBytes((short) fileId);
        byte[] cmd_selectvfs = new byte[] { //
                (byte) 0x80, //
                (byte) 0xE0, //
                fileIdBuffer[1], //
                fileIdBuffer[0], //
                0x0A, //
                0x28, //
                (byte) 0x04, //
                (byte) 0x00, //
                (byte) 0xF1, //
                (byte) 0xF1, //
                (byte) 0xFF, //
                (byte) 0xDF, //
                (byte) 0xFF, //
                (byte) 0xFF, //
                (byte) 0xFF };
        byte[] dataLen = ByteUtils.shortToBytes((short) length);
        cmd_selectvfs[6] = dataLen[1];
        cmd_selectvfs[7] = dataLen[0];
        sw = keyManager.exchangeApdu(cmd_selectvfs, cmd_selectvfs.length, selectFileResponse, selectFileResponseLength, CardSession.longTimeout);
        if (sw != 0x9000) {
            return sw;
        }

        return 0;
    }

    /**
     * Writes data to the FID
     */
    public int writeData(short fileId, short offset, byte[] data, int length) {
        int sw = 0;
        byte[] recvBuffer = new byte[256];
        short chunkLen;
        int index = 0;
        int[] recvLen = new int[2];

        if (fileId != (short) 0xFFFF) {

            byte[] fileIdBuffer = ByteUtils.shortToBytes(fileId);
            byte[] cmd_selectvfs = new byte[] { //
                    0x00, //
                    (byte) 0xA4, //
                    0x00, //
                    0x00, //
                    0x02, //
                    (byte) fileIdBuffer[1], //
                    (byte) fileIdBuffer[0] };

            sw = keyManager.exchangeApdu(cmd_selectvfs, cmd_selectvfs.length, recvBuffer, recvLen, CardSession.longTimeout);
            if (sw != 0x9000) {
                // 文件不存在时先创建文件
                if (sw == 0x6A82) {
                    int sendLen = setKeyPolicy(fileId, length + 512);
                    if (sendLen != 0) {
                        return sendLen;
                    }
                } else {
                    return sw;
                }

            }
        }

        byte[] dataBuf = new byte[length];
        int remaining = length;
        while (remaining > 0) {
            if (remaining > chunkSize) {
                chunkLen = (short) chunkSize;
            } else {
                chunkLen = (short) remaining;
            }

            byte[] LC = ByteUtils.shortToBytes(chunkLen);
            byte Lc = LC[0];
            byte[] abbuffer = ByteUtils.shortToBytes(offset);

            // UPDATE BINARY
            byte[] cmd_write = new byte[500];
            cmd_write[0] = 0;
            cmd_write[1] = (byte) 0xD6;
            cmd_write[2] = abbuffer[1];
            cmd_write[3] = abbuffer[0];
            cmd_write[4] = Lc;
            byte[] aBuffer = new byte[2];
            aBuffer[0] = Lc;
            aBuffer[1] = 0;
            short a0 = ByteUtils.bytesToShort(aBuffer);

            System.arraycopy(data, index, cmd_write, 5, (int) (a0));

            sw = keyManager.exchangeApdu(cmd_write, a0 + 5, recvBuffer, recvLen, CardSession.longTimeout);
            if (sw != 0x9000 && sw != 0xEEEE) {
                return sw;
            }

            index += chunkLen;
            offset += chunkLen;
            remaining -= chunkLen;
        }
        return 0;
    }

}
