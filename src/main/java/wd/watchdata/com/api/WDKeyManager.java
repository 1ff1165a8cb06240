/*
 * Single shared bridge to a BLE card reader. connect() either opens a link to
 * SdkState.targetAddress or starts a scan, and outcomes reach the listeners through
 * notifyStateListeners. exchangeApdu copies a caller's command and passes it to transmitApdu,
 * which picks a timeout and may run the bytes through SecureChannel. transmitApdu then sends them
 * over the shared BleApduClient and splits the reply into data and a two-byte status word.
 * Encryption flags and timeouts come from SdkState, so those fields must be set before a call.
 */
package wd.watchdata.com.api;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import app.ble.ApduResponse;
import app.ble.BleApduClient;
import app.ble.BleScanner;
import app.util.codec.HexUtils;
import cn.com.ValdaRia.WDMobileKeyAPI;
import wd.watchdata.com.crypto.SecureChannel;
import wd.watchdata.com.crypto.SecureCipher;

import java.util.ArrayList;
import java.util.Arrays;

public class WDKeyManager extends Activity {
    private static WDKeyManager instance = null;
    public BluetoothAdapter bluetoothAdapter;
    public BleScanner bleScanner;

    ArrayList scannedDevices;
	public static WDMobileKeyAPI mobileKeyApi = null;

	/**
	 * statusListener stays until the next connect(). pendingListener is notified once and then
	 * cleared.
	 */
	public static StateListener statusListener = null;
    public static StateListener pendingListener = null;
    public static Context context;
    /**
     * Shared link used by every method that sends or disconnects; connect() creates a new one if
     * it is null.
     */
    public static BleApduClient connection = new BleApduClient();
    LinkStateListener connectionCallback = new LinkStateListener(this);

    public int resultCode = 0;

    protected static String serviceUuid = "0000fee9-0000-1000-8000-00805f9b34fb";
    protected static String characteristicUuid = "d44bc439-abfd-45a2-b575-925416129600";

    /**
     * Creates the instance and the mobile-key API object only on first use, but replaces the
     * static context on every call. Later Bluetooth calls therefore use the most recent caller's
     * context.
     */
    public static WDKeyManager getInstance(Context context) {
        if (instance == null) {
            instance = new WDKeyManager();
            WDKeyManager.context = context;
            mobileKeyApi = new WDMobileKeyAPI();
        }
        WDKeyManager.context = context;
        return instance;
    }

    public void disconnect() {
        if (connection != null)
            connection.disconnect();
    }

    /**
     * Returns resultCode straight away, and the outcome arrives later through statusListener. Each
     * call replaces the listener from the previous one.
     */
    public int connect(StateListener statusListener) {
        WDKeyManager.statusListener = statusListener;
        if (SdkState.targetAddress != null) {
            HexUtils.logErrorTrace("wdlog", "WDListDevice noscan");
            if (connection == null) {
                connection = new BleApduClient();
            }
            bluetoothAdapter = BleScanner.getBluetoothAdapter(context);
            bluetoothAdapter.getRemoteDevice(SdkState.targetAddress);
            if (connection.initialize(context)) {
                connection.setStateListener(connectionCallback);
                // A refused connect reports 5, which ConnectStateListener maps to scanerror; a
                // failed initialize below reports 0, which maps to error.
                if (!connection.connect(SdkState.targetAddress)) {
                    SdkState.connected = false;
                    notifyStateListeners(5);
                }
            } else {
                SdkState.connected = false;
                HexUtils.logErrorTrace("wdlog", "WDListDevice2222222222222222");
                notifyStateListeners(0);
            }
        } else {
            // Scan path: results go to BluetoothScanCallback, and scannedDevices is replaced so
            // each scan starts with an empty list.
            HexUtils.logErrorTrace("wdlog", "WDListDevice scan");
            scannedDevices = new ArrayList();
            bluetoothAdapter = BleScanner.getBluetoothAdapter(context);
            bleScanner = new BleScanner(context, SdkState.serviceFilter, new BluetoothScanCallback(this));
            bleScanner.scanLeDevice(true);
        }
        return resultCode;

    }


    /**
     * command must hold at least four bytes, because the header hex is taken from bytes 0 to 3.
     * Returns the reply without its status word, or null. statusOut[0] gets either the status word
     * or a nonzero transport code, and is left as it was when the reply has fewer than two bytes.
     */
    public byte[] transmitApdu(byte[] command, int[] statusOut) {
        ApduResponse response = new ApduResponse();
        byte[] result = null;
        String headerHex = ByteUtils.bytesToHex(command, 4).toLowerCase();
        String commandHex = ByteUtils.bytesToHex(command, command.length).toLowerCase();
        String shortHeaderHex = ByteUtils.bytesToHex(command, 3).toLowerCase();
        HexUtils.logError("APDU", "APDU::" + ByteUtils.bytesToHex(command, 4));
        boolean useSecureChannel = false;
        SecureCipher secureCipher = new SecureCipher();

        // A 3000 ms minimum applies whatever timeout the caller set.
        if (SdkState.apduTimeout < 3000) {
            SdkState.apduTimeout = 3000;
        }
        if (SdkState.sessionKey != null) {
            secureCipher.computeMac(SdkState.sessionKey, SdkState.sessionKey.length);
        }
        // Commands with these headers are sent without the secure channel
        if (headerHex.contains("80190000") || headerHex.contains("00120000") || headerHex.contains("00190000") || headerHex.contains("80ef0000") || headerHex.contains("80ef0101")||headerHex.contains("80ef0100")||headerHex.contains("80ef0200")||headerHex.contains("80ef0201")||headerHex.contains("808e02")) {
            // The match is a substring test on the lowercase hex of bytes 0 to 3, so the six-digit
            // 808e02 entry covers any fourth byte.
            useSecureChannel = false;
        } else {

            useSecureChannel = true;

        }
        // These entries are matched against the first three bytes, or against the first four bytes
        // or the whole command for some entries. They get a much longer timeout, and 808e02 also
        // skips encryption.
        if (shortHeaderHex.contains("0020")
                || shortHeaderHex.contains("842c")
                || shortHeaderHex.contains("84e5")
                || shortHeaderHex.contains("8024")
                || shortHeaderHex.contains("80ce")||headerHex.contains("80850003")||shortHeaderHex.contains("00e4")||shortHeaderHex.contains("804e")||commandHex.contains("802a9eee1d06")||shortHeaderHex.contains("80c2")
                ||headerHex.contains("808e02")
                ) {
            SdkState.apduTimeout = 150000000;
        }
        SecureChannel secureChannel = new SecureChannel();

        int[] encryptionState = new int[2];
        // Both encryption branches write 16 bytes into this buffer, so SdkState.bufferSize must be
        // at least 16 when encryption is on.
        byte[] stateBuffer = new byte[SdkState.bufferSize];

        if (SdkState.encryptEnabled == 1 && useSecureChannel) {
            if (SdkState.encryptType == 2) {
                System.arraycopy(SdkState.tripleDesKey, 0, stateBuffer, 0, 16);
                secureChannel.encodeHeader((byte) SdkState.keyAlgorithm, command);
                secureChannel.updateState(stateBuffer, 16);
                byte[] encryptedResult = secureChannel.encryptBlock(command, command.length, encryptionState, 0);
                // The result is written back over command itself, which is why exchangeApdu passes
                // a private copy; the result must not be longer than command.
                System.arraycopy(encryptedResult, 0, command, 0, encryptedResult.length);
            } else {
                secureChannel.initState(stateBuffer, 16);
                secureChannel.decryptBlock(command, command.length, encryptionState, (byte) 0);
            }
        }
       // 0 means the transport delivered a reply; any other value is passed to the caller in place
       // of a status word.
       int transportStatus = connection.sendApdu(command, response, SdkState.apduTimeout);
        HexUtils.logError("APDU", "WDKeycomm MIWEN:" + transportStatus);

        if (transportStatus == 0) {
            if (SdkState.encryptEnabled == 1 && useSecureChannel) {
                // The reply goes back through the same channel with flag 1 and is written over
                // response.data. The state buffer may hold bytes copied from tripleDesKey, so it
                // is zeroed afterwards.
                secureChannel.updateState(stateBuffer, 16);
                byte[] encryptionResponse = secureChannel.encryptBlock(response.data, response.limit, encryptionState, 1);
                System.arraycopy(encryptionResponse, 0, response.data, 0, encryptionResponse.length);
                SdkState.lastResponseLength = encryptionResponse.length;
                Arrays.fill(stateBuffer, (byte) 0);
                HexUtils.logError("APDU", "WDKey:" + ByteUtils.bytesToHex(stateBuffer, stateBuffer.length));
                HexUtils.logError("APDU", "plainstrresp-----------------------------------" + response.limit);
            }
            HexUtils.logError("APDU", "strresp ::" + response.limit);
            // With limit 4 and bytes 12 34 90 00 the result is 12 34 and the status is 0x9000;
            // with limit 2 and bytes 6A 82 the result is null and the status is 0x6A82.
            if (response.data != null && response.limit >= 2) {
                if (response.limit - 2 > 0) {
                    byte[] responseData = new byte[response.limit - 2];
                    System.arraycopy(response.data, 0, responseData, 0, responseData.length);
                    result = responseData;
                } else {
                    result = null;
                }
                // Last two bytes are the status word SW1 SW2
                statusOut[0] = ((response.data[response.limit - 2] << 8) & 0xff00) | (response.data[response.limit - 1] & 0xff);
            }
        } else {
            // Transport codes and status words share statusOut, so callers can tell them apart
            // only by value.
            statusOut[0] = transportStatus;
            result = null;
        }
        return result;
    }


    /**
     * Calls the listeners on the current thread. When this happens inside ConnectUI.connect before
     * its loop starts, the messages it causes wait in the queue until the loop runs.
     */
    static void notifyStateListeners(int state) {
        if (statusListener != null) {
            statusListener.onStateChanged(state);
        }
        if (pendingListener != null) {
            pendingListener.onStateChanged(state);
            pendingListener = null;
        }
    }


    /**
     * Copies the first length bytes, so encryption in transmitApdu cannot change the caller's
     * array; length must not exceed commandAPDU.length. The timeout argument seeds
     * SdkState.apduTimeout before transmitApdu raises it. The reply is cut to the size of
     * responseAPDU, and responseLengthOut is written only when reply data exists. Returns the
     * status word or transport code, and 0 if a delivered reply was shorter than two bytes.
     */
    public int exchangeApdu(byte[] commandAPDU, int length, byte[] responseAPDU, int[] responseLengthOut, int timeout) {
        byte[] command = new byte[length];
        int[] statusOut = new int[2];
        System.arraycopy(commandAPDU, 0, command, 0, length);
        SdkState.lastStatus = 0;
        SdkState.apduTimeout = timeout;
        String headerHex = ByteUtils.bytesToHex(commandAPDU, 4);
        HexUtils.logError("APDU", "WDKeycomm:" + headerHex);
        byte[] response = transmitApdu(command, statusOut);
        HexUtils.logError("wdlog", "GGGG WDConstant.g_state = " + statusOut[0]);
        if (response != null) {
            int copyLength = Math.min(response.length, responseAPDU.length);
            System.arraycopy(response, 0, responseAPDU, 0, copyLength);
            responseLengthOut[0] = copyLength;
            HexUtils.logError("APDU", "WDKeyresp:" + copyLength);
        }
        HexUtils.logError("APDU", "WDKeystate:" + Integer.toHexString(statusOut[0]));
        return statusOut[0];
    }

  
    /**
     * Both compute methods pass their arguments to the mobile-key API object that getInstance
     * creates and return its result unchanged.
     */
    public byte[] computeZa(byte[] M1,int M1Len,byte[] M2,int M2Len,byte[] M3,int M3Len){
    	return mobileKeyApi.WDComputeZa(M1, M1Len, M2, M2Len, M3, M3Len);
    }
    
    public byte[] computeHash(int sm3id,byte[] M1,int M1Len){
    	return mobileKeyApi.WDComputeHash(sm3id, M1, M1Len);
    }
}
