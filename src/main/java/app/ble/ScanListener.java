/*
 * Callbacks a BleScanner makes: onError(-1) when no adapter is found, scan start, each newly
 * accepted device, and stop with the collected devices.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * ble scan listener
 */
public interface ScanListener {
    public void onError(int i);

    public void onScanStarted(BluetoothAdapter adapter);

    public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);

    public void onScanStopped(BluetoothAdapter adapter, List devices);
}
