/*
 * Receives GATT events for one BleApduClient and feeds them back into it. Connection changes drive
 * reconnect retries, discovery or teardown. Discovery results go to handleServices, descriptor
 * writes advance enableNextNotification, and request-characteristic writes acknowledge the packet
 * sendApduFrames waits on. Notifications are reassembled into the client's receiveBuffer, and
 * receiveState tells sendApdu's polling loop when a reply is complete.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.SystemClock;

import app.util.codec.HexUtils;
import wd.watchdata.com.api.ByteUtils;
import wd.watchdata.com.api.SdkState;

import java.util.Arrays;
import java.util.UUID;

class BleGattCallback extends BluetoothGattCallback {
    final BleApduClient client;

    BleGattCallback(BleApduClient client) {
        this.client = client;
    }

    public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
        HexUtils.logError(BleApduClient.DEBUG_TAG, "Connected to GATT server. status=" + status +
                ", newState=" + newState);

        // Checked before newState, so 133 is retried even when newState reports a disconnect.
        // Retries run while the count is 0 to 5, six in all; the next 133 closes the handle,
        // clears the flags and reports state 0.
        if (status == 133) {
            if (BleApduClient.bluetoothGatt != null) {
                HexUtils.logError(BleApduClient.DEBUG_TAG, "connectRetryTimes = " + BleApduClient.connectRetryCount);
                if (BleApduClient.connectRetryCount < 6) {
                    HexUtils.logErrorNote(BleApduClient.DEBUG_TAG, "mBluetoothGatt.connect()");

                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Each retry refreshes and reconnects the same handle instead of opening a new
                    // one.
                    this.client.refreshDeviceCache(BleApduClient.bluetoothGatt);
                    BleApduClient.bluetoothGatt.connect();
                    BleApduClient.connectRetryCount = BleApduClient.connectRetryCount + 1;
                } else {
                    BleApduClient.bluetoothGatt.close();
                    SdkState.connected = false;
                    this.client.active = false;
                    SdkState.busy = false;
                    BleApduClient.connectRetryCount = 0;
                    HexUtils.logError(BleApduClient.DEBUG_TAG, "nRead nRead nRead nRead nRead nRead nRead");
                    this.client.setConnectionState(0);
                }
            }
        } else if (newState == 2 && status == 0) {
            HexUtils.logError(BleApduClient.DEBUG_TAG, "Connected to GATT server.");
            SdkState.busy = true;
            SystemClock.sleep(500L);
            if (BleApduClient.bluetoothGatt != null) {
                BleApduClient.bluetoothGatt.discoverServices();
            } else {
                this.client.setConnectionState(0);
            }

            HexUtils.logError(BleApduClient.DEBUG_TAG, "Connected to GATT server and attempting to start service discovery:");
        } else if (newState == 0) {
            HexUtils.logError(BleApduClient.DEBUG_TAG, "discoverRetryTimes=" + BleApduClient.discoverRetryCount);
            HexUtils.logError(BleApduClient.DEBUG_TAG, "WDConstant.goinDisconnect=" + SdkState.busy);
            if (BleApduClient.bluetoothGatt != null) {
                BleApduClient.bluetoothGatt.close();
            }

            this.client.active = false;
            SdkState.connected = false;
            SdkState.busy = false;

            HexUtils.logError(BleApduClient.DEBUG_TAG, "nRead nRead nRead nRead nRead nRead nRead");
            if (SdkState.lock != null) {
                synchronized (SdkState.lock) {
                    SdkState.lock.notify();
                }
            }

            this.client.setConnectionState(0);
        }

    }

    /**
     * Status 0 is success; the broadcast and the retry-counter reset run whatever the status.
     */
    public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
        if (status == 0) {
            HexUtils.logError(BleApduClient.DEBUG_TAG, "onServicesDiscovered,SUCCESS");

            this.client.handleServices(client.getServices());
        } else {
            HexUtils.logError(BleApduClient.DEBUG_TAG, "onServicesDiscovered receive: " + status);
        }

        this.client.broadcastInt("com.watchdata.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED", status);
        BleApduClient.connectRetryCount = 0;
    }

    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == 0) {
            this.client.broadcastCharacteristic("com.watchdata.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
        }

    }

    /**
     * Only writes to the APDU request characteristic count as acks. The ack holds if the write
     * succeeded and the written value equals pendingPacket, and notifyAll wakes sendApduFrames.
     */
    public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = characteristic.getValue();
        UUID uuid = characteristic.getUuid();
        HexUtils.logErrorDetail(BleApduClient.DEBUG_TAG, " - onCharacteristicWrite" + ByteUtils.bytesToHex(value, value.length));
        HexUtils.logError(BleApduClient.DEBUG_TAG, " - onCharacteristicWrite uuid"+uuid.toString()+"UUID_CHARACTERISTIC_APDU_REQUEST"+BleApduClient.APDU_REQUEST_UUID.toString());
        if (BleApduClient.APDU_REQUEST_UUID.equals(uuid)) {
            synchronized (this.client.writeLock) {
                if (this.client.pendingPacket != null) {
                    this.client.writeAcked = status == BluetoothGatt.GATT_SUCCESS
                            && Arrays.equals(this.client.pendingPacket, value);
                } else {
                    this.client.writeAcked = false;
                }

                // Also runs on failure, so the sender wakes at once with writeAcked false instead
                // of waiting out 3 seconds.
                this.client.writeLock.notifyAll();
            }
        } else {
            HexUtils.logErrorNote(BleApduClient.TAG, " - onCharacteristicWrite: don't need to notify");
        }

    }

    public void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status)
    {
        // Runs for any descriptor and any status, so each completion advances the notify setup by
        // one.
        this.client.enableNextNotification(bluetoothGatt,true);
    }

    /**
     * The first packet carries the 5-byte header and payload; later packets are raw payload
     * appended at received. Example: a 40-byte reply arrives as 20 bytes (15 payload, 25
     * remaining), 20 bytes (5 remaining) and 5 bytes, then receiveState becomes FINISHED.
     */
    public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
        byte[] lengthBytes = new byte[4];
        byte[] value = characteristic.getValue();
        String hex = ByteUtils.bytesToHex(value, value.length);
        HexUtils.logErrorDetail( BleApduClient.DEBUG_TAG, "onCharacteristicChanged:" + hex);
        // Notifications are dropped entirely while SdkState.connected is false.
        if (SdkState.connected) {
            // Only a new reply resets the buffer; during WAIT_NEXT the counters are kept.
            if (this.client.receiveState.matches(ReceiveState.STATE_NO_DATA)) {
                this.client.receiveBuffer.reset();
            }

            // First packet carries the header: length in bytes 2-3, checksum in byte 4
            if (this.client.receiveBuffer.remaining == 0) {
                if (value.length < 5) {
                    discardPacket();
                    return;
                }
                lengthBytes[2] = value[2];
                lengthBytes[3] = value[3];
                this.client.receiveBuffer.checksum = value[4];
                this.client.receiveBuffer.remaining = ByteUtils.bytesToInt(lengthBytes, 0);
                int declared = this.client.receiveBuffer.remaining;
                int payload = value.length - 5;
                // Rejects a declared length that is negative or beyond the buffer, a short reply
                // not wholly in this packet, and a first packet with more payload than the buffer.
                if (declared < 0 || declared > this.client.receiveBuffer.buffer.length
                        || (declared <= 15 ? payload < declared
                        : payload > this.client.receiveBuffer.buffer.length)) {
                    discardPacket();
                    return;
                }
                // offset keeps the declared length, which sendApdu uses as the reply limit, while
                // remaining counts down.
                this.client.receiveBuffer.offset = this.client.receiveBuffer.remaining;
                // A declared length of 15 or less is taken whole from this packet; extra payload
                // bytes are ignored and received stays 0.
                if (this.client.receiveBuffer.remaining <= 15) {
                    System.arraycopy(value, 5, this.client.receiveBuffer.buffer, 0, this.client.receiveBuffer.remaining);
                    this.client.receiveBuffer.remaining = 0;
                } else {
                    System.arraycopy(value, 5, this.client.receiveBuffer.buffer, 0, value.length - 5);
                    this.client.receiveBuffer.remaining -= value.length - 5;
                    this.client.receiveBuffer.received += value.length - 5;
                }
            } else {
                // Each continuation must fit between received and the buffer's end, or the whole
                // reply is discarded.
                if (this.client.receiveBuffer.received < 0
                        || value.length > this.client.receiveBuffer.buffer.length - this.client.receiveBuffer.received) {
                    discardPacket();
                    return;
                }
                System.arraycopy(value, 0, this.client.receiveBuffer.buffer, this.client.receiveBuffer.received, value.length);
                this.client.receiveBuffer.remaining -= value.length;
                this.client.receiveBuffer.received += value.length;
            }

            // More bytes than declared drive remaining below 0, which still counts as finished.
            if (this.client.receiveBuffer.remaining <= 0) {
                this.client.receiveState = ReceiveState.STATE_FINISHED;
            } else if (this.client.receiveBuffer.remaining > 0) {
                this.client.receiveState = ReceiveState.STATE_WAIT_NEXT;
            }
        }

    }

    /**
     * Returns to NO_DATA so the next packet is parsed as a header; a waiting sendApdu is not told
     * and runs to its timeout unless a valid reply follows.
     */
    private void discardPacket() {
        HexUtils.logError(BleApduClient.DEBUG_TAG, "onCharacteristicChanged: malformed packet dropped");
        this.client.receiveBuffer.reset();
        this.client.receiveState = ReceiveState.STATE_NO_DATA;
    }
}
