/*
 * Handles each advertisement reported during a BleScanner scan. A device not yet in the scanner's
 * foundDevices list is added and passed to the scanner's listener, unless a name filter is set and
 * the device's name does not contain it.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import app.util.codec.HexUtils;

/**
 * ble scan callback
 */
class ScanCallback implements BluetoothAdapter.LeScanCallback {
    final BleScanner scanner;

    ScanCallback(BleScanner scanner) {
        this.scanner = scanner;
    }

    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        HexUtils.logError("wdlog", "DEVICENAME:" + device.getName());
        HexUtils.logError("wdlog", "DEVICENAME:" + device.getAddress());
        if (!scanner.foundDevices.contains(device)) {
            // A device with no name, or any device when no filter is set, is accepted without
            // filtering.
            if ((scanner.nameFilter != null) && (device.getName() != null)) {
                //Filter device name
                if (device.getName().contains(scanner.nameFilter)) {
                    scanner.foundDevices.add(device);
                    if (null != scanner.listener) {
                        scanner.listener.onDeviceFound(device, rssi, scanRecord);
                    }
                }
            } else {
                scanner.foundDevices.add(device);
                if (null != scanner.listener) {
                    scanner.listener.onDeviceFound(device, rssi, scanRecord);
                }
            }
        }
    }
}
