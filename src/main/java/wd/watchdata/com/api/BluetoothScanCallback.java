/*
 * Reacts to BLE scan events for WDKeyManager. A scan start empties both the manager's
 * scannedDevices and SdkState.foundDevices, and a scan error reports state code 0 to the manager's
 * listeners. When a found device's name contains SdkState.serviceFilter and the device is new to
 * this scan, scanning stops and its address becomes SdkState.targetAddress. The shared
 * WDKeyManager.connection is then initialized, given keyManager.connectionCallback and told to
 * connect, and the outcome arrives later through that callback. An initialize or connect-call
 * failure instead clears SdkState.connected and reports state code 5.
 */
package wd.watchdata.com.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.List;

import app.ble.BleApduClient;
import app.ble.ScanListener;
import app.util.codec.HexUtils;

/**
 * 扫描SDK后蓝牙回调
 *
 */
class BluetoothScanCallback implements ScanListener {

    final WDKeyManager keyManager;
    BluetoothScanCallback(WDKeyManager keyManager){
        this.keyManager=keyManager;
    }
    @Override
    public void onScanStarted(BluetoothAdapter adapter) {
        keyManager.scannedDevices.clear();
        SdkState.foundDevices.clear();
    }

    @Override
    public void onError(int errorCode) {
        HexUtils.logErrorTrace("wdlog", "onError\n");
        // 扫描出错 通知状态监听
        WDKeyManager.notifyStateListeners(0);
    }

    @Override
    public void onScanStopped(BluetoothAdapter adapter, List devices) {
        int count = devices.size();
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        HexUtils.logErrorTrace("wdlog","WDConstant.DEVICE_SN"+SdkState.serviceFilter);
        // 设备名包含过滤内容时发起连接
        if(device.getName()!=null&&device.getName().contains(SdkState.serviceFilter)) {
            HexUtils.logErrorTrace("wdlog", "finddevice--------------------------\n" + device.getName());
            // foundDevices takes every matching callback, repeats included, while scannedDevices
            // admits each device once, so only a first sighting leads to a connection attempt.
            SdkState.foundDevices.add(device);

            if (!keyManager.scannedDevices.contains(device)) {
                keyManager.scannedDevices.add(device);


                keyManager.bleScanner.setScanning(false);
                keyManager.bleScanner.scanLeDevice(false);

                SdkState.targetAddress = device.getAddress();
                // 连接监听也进行设置
                if (WDKeyManager.connection == null) {
                    WDKeyManager.connection = new BleApduClient();
                }
                if (WDKeyManager.connection.initialize(WDKeyManager.context)) {
                    WDKeyManager.connection.setStateListener(keyManager.connectionCallback);
                } else {// 初始化失败
                    SdkState.connected = false;
                    WDKeyManager.notifyStateListeners(5);
                    return;
                }
                // 开始连接 结果将会通过上面设置的监听进行回调
                HexUtils.logErrorTrace("wdlog","connect--------------------------\n"+SdkState.targetAddress);
                if (!WDKeyManager.connection.connect(SdkState.targetAddress)){
                    SdkState.connected = false;
                    WDKeyManager.notifyStateListeners(5);
                }
            } else {
                HexUtils.logErrorTrace("wdlog", "devie containers\n");
            }
        }

    }
}
