/*
 * Builds ISO 7816 style command APDUs for file access on the card and sends each one through
 * keyManager.exchangeApdu with CardSession.longTimeout. readData and writeData optionally SELECT a
 * file, then move data in pieces of at most chunkSize bytes, advancing the file offset and the
 * buffer index together. writeData creates a missing file through createFile before writing.
 * Failures come back as the card's status word; 0x9000 is success, and 0xEEEE is tolerated inside
 * the transfer loops.
 */
package wd.watchdata.com.api;

/**
 * 卡交互命令指令 帮助类
 */

public class CardCommander{
    private static CardCommander instance = null;

    public WDKeyManager keyManager;

    /**
     * Largest number of bytes moved per READ BINARY or UPDATE BINARY command; longer transfers are
     * split into pieces of this size.
     */
    public int chunkSize = 224;

    public CardCommander(WDKeyManager keyManager) {
        this.keyManager = keyManager;
    }

    /**
     * Keeps the first instance for good, so a later call with a different keyManager still returns
     * the object bound to the first one.
     */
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

        // swBuf[0] ends as 0 on success, or holds the last status word that was not 0x9000.
        swBuf[0] = 0;
        // A fileId of 0xFFFF sends no SELECT, so the reads address the file the card already has
        // selected.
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
        byte[] offsetBytes;
        // Example: length 500 with chunkSize 224 reads 224 bytes at offset, 224 at offset+224,
        // then 52 at offset+448.
        while (remaining > 0) {
            if (remaining > chunkSize) {
                chunkLen = (short) chunkSize;
            } else {
                chunkLen = (short) remaining;
            }

            byte[] lengthBytes = ByteUtils.shortToBytes(chunkLen);
            byte Lc = lengthBytes[0];
            offsetBytes = ByteUtils.shortToBytes(offset);

            // READ BINARY
            byte[] cmd_read = new byte[] { //
                    0x00, //
                    (byte) 0xB0, //
                    offsetBytes[1], //
                    offsetBytes[0], //
                    Lc //
            };
            sw = keyManager.exchangeApdu(cmd_read, 5, recvBuffer, recvLen, CardSession.longTimeout);
            if (sw != 0x9000) {
                swBuf[0] = sw;
                // A status of 0xEEEE is kept in swBuf, but the chunk is still copied and the loop
                // goes on.
                if (sw != 0xEEEE) {
                    return null;
                }
            }
            System.arraycopy(recvBuffer, 0, dataBuf, index, recvLen[0]);

            // index and offset advance by the requested chunk length, not by recvLen[0], so a
            // shorter reply leaves zeros in that part of dataBuf.
            index += chunkLen;
            offset += chunkLen;
            remaining -= chunkLen;
        }
        return dataBuf;
    }

    /**
     * Creates the file with the given ID and size on the card
     */
    public int createFile(short fileId, int length) {
        int sw = 0;

        byte[] createFileResponse = new byte[256];
        int[] createFileResponseLength = new int[2];

        byte[] fileIdBuffer = ByteUtils.shortToBytes(fileId);
        byte[] cmd_create = new byte[] { //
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
        // The requested size is written into command bytes 6 and 7, replacing the preset values
        // there; every other byte is sent as built.
        byte[] dataLen = ByteUtils.shortToBytes((short) length);
        cmd_create[6] = dataLen[1];
        cmd_create[7] = dataLen[0];
        sw = keyManager.exchangeApdu(cmd_create, cmd_create.length, createFileResponse, createFileResponseLength, CardSession.longTimeout);
        if (sw != 0x9000) {
            return sw;
        }

        // Returns 0 on success and the raw status word otherwise, so callers test for 0 rather
        // than 0x9000.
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
                    int createStatus = createFile(fileId, length + 512);
                    if (createStatus != 0) {
                        return createStatus;
                    }
                } else {
                    return sw;
                }

            }
        }

        int remaining = length;
        while (remaining > 0) {
            if (remaining > chunkSize) {
                chunkLen = (short) chunkSize;
            } else {
                chunkLen = (short) remaining;
            }

            byte[] lengthBytes = ByteUtils.shortToBytes(chunkLen);
            byte Lc = lengthBytes[0];
            byte[] offsetBytes = ByteUtils.shortToBytes(offset);

            // UPDATE BINARY
            byte[] cmd_write = new byte[500];
            cmd_write[0] = 0;
            cmd_write[1] = (byte) 0xD6;
            cmd_write[2] = offsetBytes[1];
            cmd_write[3] = offsetBytes[0];
            cmd_write[4] = Lc;
            byte[] lcBytes = new byte[2];
            lcBytes[0] = Lc;
            lcBytes[1] = 0;
            // dataLength is rebuilt from Lc and sets both how many bytes are copied from data at
            // index and the total sent, which is dataLength plus the 5 header bytes.
            short dataLength = ByteUtils.bytesToShort(lcBytes);

            System.arraycopy(data, index, cmd_write, 5, dataLength);

            sw = keyManager.exchangeApdu(cmd_write, dataLength + 5, recvBuffer, recvLen, CardSession.longTimeout);
            // Any status other than 0x9000 or 0xEEEE aborts the write and is returned; pieces
            // already sent are not undone here.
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
