/*
 * Manages one BLE GATT connection and exchanges framed APDUs over it. initialize gets the adapter
 * and connect opens the link. BleGattCallback then drives discovery into handleServices and
 * configureCharacteristics, and each descriptor write completion calls enableNextNotification
 * until every collected notify characteristic is on and the connected state is reported. sendApdu
 * frames the command and writes it in 20-byte packets, each waiting on writeLock for the write
 * callback's acknowledgement. It then polls receiveState while the callback reassembles
 * notification packets into receiveBuffer. bluetoothGatt, the retry counters and the notify
 * bookkeeping are static, so they are shared with the callback and across instances.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import app.util.codec.BytesToInt;
import app.util.codec.HexUtils;
import wd.watchdata.com.api.ByteUtils;
import wd.watchdata.com.api.SdkState;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleApduClient {
    final static String TAG = BleApduClient.class.getSimpleName();

    public static final String DEBUG_TAG = "wdlog";

    private int connectionState = STATE_DISCONNECTED;
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 8;
    private static final int STATE_DISCONNECTING = 10;

    private static final String EXTRA_DATA = "com.watchdata.bluetooth.le.EXTRA_DATA";
    public static final UUID HEART_RATE_UUID = UUID.fromString(GattAttributes.HEART_RATE_MEASUREMENT);

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Cleared when the link drops or reconnect retries give up, and set again in
     * enableNextNotification; sendApdu stops waiting and returns 45063 as soon as it reads false.
     */
    boolean active = true;
    private int sendMode = 1;

    public int lastStatus = 0;
    private int pendingRequests = 0;
    private StateListener stateListener = null;

    ReceiveState receiveState = ReceiveState.STATE_NO_DATA;
    ReceiveBuffer receiveBuffer = new ReceiveBuffer(this);
    private Context context;

    private long connectTimeout = 3000;

    private static String serviceUuid = "0000fee9-0000-1000-8000-00805f9b34fb";

    private static String uartServiceUuid = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";

    public final static UUID SERVICE_UUID = UUID.fromString(serviceUuid);

    public final static UUID UART_SERVICE_UUID = UUID
            .fromString(uartServiceUuid);

    public final static UUID APDU_REQUEST_UUID = UUID.fromString(
            "d44bc439-abfd-45a2-b575-925416129600"
    );
    /**
     * Counts reconnect attempts after status 133 in BleGattCallback; reset to 0 when services are
     * discovered or the retries are exhausted.
     */
    static int connectRetryCount = 0;
    static int discoverRetryCount = 0;

    /**
     * Returns null if no connection has been opened; BleGattCallback passes the result straight to
     * handleServices.
     */
    public List getServices() {
        List gattServices = null;
        if (null == bluetoothGatt) {
            HexUtils.logError(DEBUG_TAG, "mBluetoothGatt == null");
            return gattServices;
        } else {
            gattServices = bluetoothGatt.getServices();
            return gattServices;
        }
    }

    /**
     * Calls configureCharacteristics for each service matching either known UUID; each call clears
     * the notify list first, so a later match replaces the earlier one's list. Because
     * configureCharacteristics overwrites the static serviceUuid with its argument, later
     * comparisons use the last configured UUID.
     */
    void handleServices(List gattServices) {
        if (gattServices == null) {
            HexUtils.logError(DEBUG_TAG, "gattServices == null");
            return;
        }
        DeviceList.clearItems();
        String uuid = null;
        for (BluetoothGattService gattService : (List<BluetoothGattService>) gattServices) {
            uuid = gattService.getUuid().toString();
            if (uuid.equals(serviceUuid) || uuid.equals(uartServiceUuid)) {
                if (uuid.equals(serviceUuid)) {
                    SystemClock.sleep(100);
                    HexUtils.logError(DEBUG_TAG, "get serviceUuid of connected device,v1");
                    configureCharacteristics(bluetoothGatt,
                            serviceUuid, apduRequestUuidString);
                } else if (uuid.equals(uartServiceUuid)) {
                    HexUtils.logError(DEBUG_TAG, "get serviceUuid of connected device,v2");
                    configureCharacteristics(bluetoothGatt,
                            uartServiceUuid, apduRequestUuidString);
                }
            }
        }
    }

    /**
     * Action and int extra share the same key, so receivers read the value with the action string
     * itself.
     */
    void broadcastInt(String action, int value) {
        final Intent intent = new Intent(action);
        intent.putExtra(action, value);
        context.sendBroadcast(intent);
    }

    void broadcastCharacteristic(final String action,
                                 final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        // This is special handing for the Heart Rate Measurement profile.
        if (HEART_RATE_UUID.equals(characteristic.getUuid())) {
            // The format comes from bit 0 of the value's leading flags byte. The rate is read at
            // offset 1, after that byte.
            final int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int format = -1;

            if ((flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
                HexUtils.logError(DEBUG_TAG, "Heart rate format UINT16.");
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
                HexUtils.logError(DEBUG_TAG, "Heart rate format UINT8.");
            }

            // Example: flags 0x01 reads a 16-bit rate starting at byte 1; flags 0x00 reads the
            // single byte at index 1.
            final int heartRate = characteristic.getIntValue(format, 1);
            HexUtils.logError(DEBUG_TAG,
                    String.format("Received heart rate: %d", heartRate));
            intent.putExtra(EXTRA_DATA, String.valueOf(heartRate));
        } else {
            // For all other profiles, writes the data formatted in HEX.
            final byte[] data = characteristic.getValue();
            if (null != data && data.length > 0) {
                intent.putExtra(EXTRA_DATA, HexUtils.toHexString(data));
            }

        }
        // The broadcast is sent even when a non-heart-rate value is empty, just without
        // EXTRA_DATA.
        context.sendBroadcast(intent);
    }


    private BluetoothDevice bluetoothDevice;
    /**
     * Static, so BleGattCallback reads it through the class and all instances share one
     * connection; connect replaces it and the callback closes it on disconnect.
     */
    static BluetoothGatt bluetoothGatt;
    private String deviceAddress;

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize(Context context) {
        // Kept for connectGatt and sendBroadcast, so initialize must succeed before connect or any
        // broadcast.
        this.context = context;
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (!context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            HexUtils.logError(DEBUG_TAG, "BLE NOT Supported.");
            return false;
        }
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                HexUtils.logError(DEBUG_TAG,
                        "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            HexUtils.logError(DEBUG_TAG,
                    "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }


    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The
     * connection result is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public boolean connect(final String address) {
        if (null == bluetoothAdapter || null == address) {
            HexUtils.logErrorTrace(DEBUG_TAG,
                    "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        bluetoothDevice = bluetoothAdapter
                .getRemoteDevice(address);
        if (null == bluetoothDevice) {
            HexUtils.logErrorTrace(DEBUG_TAG,
                    "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the
        // autoConnect
        // parameter to false.

        HexUtils.logErrorTrace(DEBUG_TAG, "try connect.....");
        // The outcome arrives later in onConnectionStateChange, which retries on status 133 and
        // otherwise starts service discovery.
        bluetoothGatt = bluetoothDevice.connectGatt(context,
                false, gattCallback);

        deviceAddress = address;
        // Refresh runs on the new handle before CONNECTING is reported; its boolean result is
        // ignored.
        refreshDeviceCache(bluetoothGatt);
        setConnectionState(STATE_CONNECTING);
        return true;
    }

    /**
     * Calls a no-argument method named refresh on the gatt object by reflection and returns its
     * Boolean result; a null gatt, a missing method or any invocation failure is caught and yields
     * false.
     */
    boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                return (Boolean) refreshMethod.invoke(gatt);
            }
        } catch (Exception e) {
            HexUtils.logErrorTrace(TAG, "An exception occured while refreshing device");
        }
        return false;
    }


    /**
     * Disconnects an existing connection or cancel a pending connection. The
     * disconnection result is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        // Without an adapter and an open handle nothing happens; otherwise DISCONNECTING is
        // reported now, and the callback closes the handle and reports 0 when newState 0 arrives.
        if (null == bluetoothAdapter || null == bluetoothGatt) {
            HexUtils.logError(DEBUG_TAG, "BluetoothAdapter not initialized0");
            return;
        }
        if (bluetoothGatt != null) {
            setConnectionState(STATE_DISCONNECTING);
            bluetoothGatt.disconnect();
        }
    }

    /**
     * Notifies the listener synchronously on the calling thread, which for calls from
     * BleGattCallback is the thread delivering GATT events; the callback passes 0 directly, the
     * others use the constants above.
     */
    final void setConnectionState(int state) {
        connectionState = state;
        if (stateListener != null) {
            stateListener.onStateChanged(state);
        }
    }


    /* This is callback method view and it will receive BLE event and also process
     * it. */
    private final BluetoothGattCallback gattCallback = new BleGattCallback(
            this
    );


    /**
     * Filled by configureCharacteristics in service order; notifyIndex is the position of the next
     * one enableNextNotification will enable.
     */
    private static ArrayList notifyCharacteristics = new ArrayList();
    private static BluetoothGattCharacteristic commandCharacteristic;
    private static String apduRequestUuidString = "d44bc439-abfd-45a2-b575-925416129600";

    private static byte notifyIndex = 0;
    private static boolean notificationsEnabled = false;

    private static BluetoothGattCharacteristic notifyCharacteristic;

    /**
     * Looks the characteristic up on the live connection for every call. True only means the write
     * was queued; completion arrives in onCharacteristicWrite. dataBytes must be non-null because
     * it is logged first.
     */
    public boolean writeData(UUID serviceId,
                             UUID characteristicId, byte[] dataBytes
    ) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            HexUtils.logError(DEBUG_TAG, "BluetoothAdapter not initialized3");
            return false;
        }
        BluetoothGattService service = bluetoothGatt
                .getService(serviceId);
        if (service == null) {
            HexUtils.logError(DEBUG_TAG,
                    "BluetoothGattService NOT found: " + serviceId);
            // A missing service is reported to listeners as STATE_DISCONNECTED.
            setConnectionState(STATE_DISCONNECTED);
            HexUtils.logError(DEBUG_TAG, "Disconnected from GATT server. IBLEServerCallback.STATE_DISCONNECTED");
            return false;
        }
        BluetoothGattCharacteristic characteristic = service
                .getCharacteristic(characteristicId);
        if (characteristic == null) {
            HexUtils.logError(DEBUG_TAG,
                    "BluetoothGattCharacteristic NOT found: "
                            + characteristicId);
            return false;
        }
        HexUtils.logError(DEBUG_TAG, "writechar: "
                + ByteUtils.bytesToHex(dataBytes, dataBytes.length));
        if (!characteristic.setValue(dataBytes)) {
            return false;
        }
        if (bluetoothGatt != null) {
            return bluetoothGatt.writeCharacteristic(characteristic);
        }
        return false;
    }

    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }


    /**
     * Packet awaiting acknowledgement, guarded by writeLock and compared byte for byte with the
     * written value in onCharacteristicWrite.
     */
    byte[] pendingPacket = null;
    /**
     * Send handshake monitor: sendApduFrames waits on it after each write, and
     * onCharacteristicWrite sets writeAcked and calls notifyAll.
     */
    Object writeLock = new Object();
    /**
     * Set false before each packet write; true only after the callback saw a successful write of
     * exactly pendingPacket.
     */
    boolean writeAcked = false;

    /**
     * Prefixes the APDU with a 5-byte header and writes the frame as consecutive 20-byte packets,
     * each acknowledged before the next. Returns false as soon as a write cannot be queued or is
     * not acknowledged within 3 seconds. Example: a 30-byte APDU makes a 35-byte frame sent as 20
     * then 15 bytes.
     */
    private boolean sendApduFrames(byte[] dataBytes) {
        int valueLength = dataBytes.length;
        byte[] frame = new byte[valueLength + 5];
        // Header: byte 0 fixed, byte 1 the low byte of SdkState.sendCount, bytes 2-3 the length
        // (reversed from shortToBytes' array order), byte 4 the checksum; replies are parsed with
        // the same positions for bytes 2-4.
        frame[0] = 0x13;
        frame[1] = (byte) SdkState.sendCount;
        byte[] lengthBytes = ByteUtils.shortToBytes((short) valueLength);
        frame[2] = lengthBytes[1];
        frame[3] = lengthBytes[0];
        frame[4] = (byte) HexUtils.xorChecksum(dataBytes, 0, dataBytes.length);
        System.arraycopy(dataBytes, 0, frame, 5, valueLength);

        // Sized for the first packet: 20 bytes, or the whole frame when shorter.
        synchronized (this.writeLock) {
            if (this.pendingPacket != null) {
                this.pendingPacket = null;
            }

            if (frame.length >= 20) {
                this.pendingPacket = new byte[20];
            } else {
                this.pendingPacket = new byte[frame.length];
            }
        }

        // Ceiling division: a 35-byte frame gives (35 + 19) / 20 = 2 packets; a 40-byte frame also
        // gives exactly 2.
        int groups = (frame.length + 20 - 1) / 20;
        for (int i = 0; i < groups; ++i) {
            int size;
            if (i == groups - 1) {
                // A remainder of 0 means the last packet is full and reuses the 20-byte buffer.
                // Otherwise a buffer of the remainder size is allocated so the length compared in
                // onCharacteristicWrite matches.
                size = frame.length % 20;//对20做取模运算
                if (size == 0) {//整除
                    synchronized (this.writeLock) {
                        System.arraycopy(frame, i * 20, this.pendingPacket, 0, 20);
                        this.writeAcked = false;
                    }
                } else {//存在余数
                    synchronized (this.writeLock) {
                        if (this.pendingPacket != null) {
                            this.pendingPacket = null;
                        }
                        this.pendingPacket = new byte[size];
                        System.arraycopy(frame, i * 20, this.pendingPacket, 0, size);
                        this.writeAcked = false;
                    }
                }
            } else {
                synchronized (this.writeLock) {
                    System.arraycopy(frame, i * 20, this.pendingPacket, 0, 20);
                    this.writeAcked = false;
                }
            }

            // writeData is issued while holding writeLock and wait releases it, so
            // onCharacteristicWrite cannot set writeAcked before this thread is waiting.
            synchronized (this.writeLock) {
                if (!writeData(SERVICE_UUID, APDU_REQUEST_UUID, pendingPacket)) {
                    return false;
                }

                // Wait for onCharacteristicWrite to confirm this packet
                try {

                    // On timeout or interrupt, writeAcked alone decides; a late acknowledgement
                    // cannot rescue this send.
                    this.writeLock.wait(3000);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (!this.writeAcked) return false;
            }
        }

        return true;
    }


    /**
     * Uppercase two-digit pairs for the first length bytes, e.g. {0x0A, 0xFF} with length 2 gives
     * "0AFF"; length must not exceed bytes.length, and 0 gives an empty string.
     */
    public static String bytesToHex(byte[] bytes, long length) {
        String result = "";

        for (int i = 0; (long) i < length; ++i) {
            String hex = Integer.toHexString(bytes[i] & 255);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }

            result = result + hex.toUpperCase();
        }

        return result;
    }

    /**
     * Blocks the caller, polling every 10 ms, until the reply is complete, timeout ms pass or the
     * link goes inactive. Returns 45073 if sending fails, 45063 if inactive, 45064 on timeout,
     * otherwise a value derived from the reply written into response.
     */
    public int sendApdu(byte[] sendData, ApduResponse response, long timeout) {
        int result;
        // Resetting before sending makes the next notification start a fresh reply, because the
        // callback resets the buffer in NO_DATA.
        this.receiveState = ReceiveState.STATE_NO_DATA;
        HexUtils.logError("APDU", "#############################timeout" + timeout);
        if (sendApduFrames(sendData)) {
            HexUtils.logError(DEBUG_TAG, "APDUsendAPDUSection ok ");

            long startTime = System.currentTimeMillis();
            long deadline = startTime + timeout;
            while (true) {
                if (System.currentTimeMillis() >= deadline
                        || receiveState.isFinished() || !this.active) {
                    break;
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Inactivity is checked first, so it wins over a reply finished at the same moment.
            if (!this.active) {
                result = 45063;
                return result;
            }

            HexUtils.logError(DEBUG_TAG, "whilewhileend APDUsendAPDUSection ok ");
            if (this.receiveState.isFinished()) {
                HexUtils.logError(DEBUG_TAG, "respfinished APDUsendAPDUSection ok ");
                // data is receiveBuffer's own array, not a copy, so it changes with the next
                // reply; limit is the declared length from the header.
                response.data = this.receiveBuffer.buffer;
                response.offset = 0;
                response.checksum = this.receiveBuffer.checksum;
                response.limit = this.receiveBuffer.offset;
                this.receiveState = ReceiveState.STATE_NO_DATA;
                String replyHex = bytesToHex(response.data, this.receiveBuffer.offset);
                HexUtils.logError(DEBUG_TAG, "WDKeycommMIWEN:" + replyHex);
                if (response.data == null) {
                    result = 45065;
                } else if (replyHex.length() <= 4 && replyHex.length() > 0) {
                    if (replyHex.startsWith("C00")) {
                        result = BytesToInt.bytesToInt(response.data, 0, this.receiveBuffer.offset);
                    } else {
                        result = 0;
                    }
                } else {
                    result = 0;
                }

                return result;
            }

            HexUtils.logError(DEBUG_TAG, "no finished------- ");
            HexUtils.logError(DEBUG_TAG, "#############################c00822");
            // Clearing SdkState.connected also makes BleGattCallback ignore further notifications
            // until it is set again.
            SdkState.connected = false;
            result = 45064;
            return result;
        } else {
            result = 45073;
            return result;
        }

    }

    private static void clearNotifyState() {
        notifyCharacteristics.clear();
        notifyIndex = 0;
    }

    /**
     * Stores the UUID strings in the static fields, collects the service's notify characteristics
     * and enables the first. Returns false if the service is absent, no notify characteristic is
     * found or the first descriptor write cannot be issued.
     */
    public boolean configureCharacteristics(BluetoothGatt gatt,
                                            String serviceUuidString, String notifyCharUuids) {
        clearNotifyState();
        if (serviceUuidString != null) {
            serviceUuid = serviceUuidString;
        }

        if (notifyCharUuids != null) {
            apduRequestUuidString = notifyCharUuids;
        }

        if (gatt == null || serviceUuidString.isEmpty()
                || notifyCharUuids.isEmpty()) {
            Log.e(TAG, "invalid arguments");
            return false;
        }

        List characteristics = null;
        BluetoothGattService service = gatt.getService(UUID
                .fromString(serviceUuidString));

        if (service == null) {
            Log.e(TAG, "Qpp service not found");
            return false;
        }

        characteristics = service.getCharacteristics();
        BluetoothGattCharacteristic characteristic;

        for (int i = 0; i < characteristics.size(); i++) {
            characteristic = (BluetoothGattCharacteristic) characteristics.get(i);
            // Matched by UUID first, so the request characteristic never enters the notify list.
            if (characteristic.getUuid().toString().equals(notifyCharUuids)) {
                commandCharacteristic = characteristic;
            } else if (characteristic.getProperties() == (BluetoothGattCharacteristic.PROPERTY_NOTIFY)) {
                notifyCharacteristic = characteristic;
                notifyCharacteristics.add(characteristic);
            }
        }

        if (notifyCharacteristics.size() <= 0) {
            return false;
        }

        // The others are enabled from onDescriptorWrite, so only one descriptor write is
        // outstanding at a time.
        if (!enableNotification(gatt, (BluetoothGattCharacteristic) notifyCharacteristics.get(0), true)) {
            return false;
        }

        // Index 1 marks the first as done, so the next descriptor callback enables index 1, or
        // finishes if there was only one.
        notifyIndex = (byte) (notifyIndex + 1);

        return true;
    }

    /**
     * Enables notifications locally, then writes the enable value to the standard Client
     * Characteristic Configuration descriptor (0x2902) so the peripheral sends them; returns
     * whether that write was queued, or false if the descriptor is absent.
     */
    private boolean enableNotification(BluetoothGatt bluetoothGatt,
                                       BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized4");
            return false;
        }
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        try {
            BluetoothGattDescriptor clientConfig =
                    characteristic.getDescriptor(UUID
                            .fromString("00002902-0000-1000-8000-00805f9b34fb"));
            if (clientConfig != null) {
                clientConfig
                        .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                boolean ret = bluetoothGatt.writeDescriptor(clientConfig);
                return ret;
            } else {
                Log.e(TAG, "descriptor is null");
                return false;
            }
        } catch (NullPointerException e) {
            HexUtils.logErrorTrace(DEBUG_TAG, "setCharacteristicNotification   NullPointerException");
            e.printStackTrace();
        } catch (IllegalArgumentException e1) {
            HexUtils.logErrorTrace(DEBUG_TAG, "setCharacteristicNotification   IllegalArgumentException");
            e1.printStackTrace();
        }


        return true;
    }


    /**
     * Called from each onDescriptorWrite. Example with three notify characteristics:
     * configureCharacteristics enables #0 and sets the index to 1, callbacks enable #1 and #2, and
     * the third callback finds 3 equal to the size and finishes.
     */
    public boolean enableNextNotification(BluetoothGatt bluetoothGatt,
                                          boolean enabled) {

        if (notifyIndex == notifyCharacteristics.size()) {
            BleApduClient.notificationsEnabled = true;
            discoverRetryCount = 0;
            HexUtils.logError(DEBUG_TAG, "set character finish");
            HexUtils.logError(DEBUG_TAG, "WDConstant.conFlag: " + SdkState.connected);

            // STATE_CONNECTED is reported and active set only while SdkState.connected is false.
            if (!SdkState.connected) {
                HexUtils.logError(DEBUG_TAG, "onDescriptorWrite invoke updateConnectState");
                this.active = true;
                setConnectionState(STATE_CONNECTED);
            }

            return true;
        } else {
            return enableNotification(bluetoothGatt, (BluetoothGattCharacteristic) notifyCharacteristics.get(notifyIndex++), enabled);
        }
    }

}
