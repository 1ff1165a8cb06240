package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import app.util.codec.HexUtils;
import wd.watchdata.com.api.SdkState;

import java.util.ArrayList;

public class BleScanner {

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback leScanCallback = new ScanCallback(BleScanner.this);
    // This is to stop scan after a pre-defined scan period.
    private Runnable stopTask = new ScanTimeoutTask(this);

    private Context context;
    private BluetoothAdapter adapter;
    private Handler handler;
    ArrayList foundDevices;
    ScanListener listener;

    boolean scanning;
    String nameFilter = null;

    public BleScanner(Context context, String name, ScanListener listener) {
        this.context = context;
        this.listener = listener;
        this.nameFilter = name;
        this.adapter = BleScanner.getBluetoothAdapter(context);
        // Without an adapter, handler and foundDevices stay null, so scanLeDevice needs a scanner
        // whose constructor got past this check.
        if (adapter == null) {
            if (null != this.listener) {
                this.listener.onError(-1);
            }
            return;
        }
        this.handler = new Handler();
        this.foundDevices = new ArrayList();
    }

    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager)
                context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (null == bluetoothManager) {
            return null;
        }
        return bluetoothManager.getAdapter();
    }

    /**
     * scan ble device
     *
     * @param enable true start scan, false stop scan
     */
    public void scanLeDevice(final boolean enable) {
        scanLeDevice(enable, 10000);
    }

    /**
     * @param enable  true start scan, false stop scan
     * @param timeout not used; the scan period comes from SdkState
     */
    public void scanLeDevice(final boolean enable, long timeout) {
        if (enable) {
            // Each scan starts empty, so onScanStopped reports only devices seen in this scan.
            foundDevices.clear();
            // The period is SdkState.connectTimeout with a 2000 ms floor, e.g. 500 gives 2000 and
            // 15000 stays 15000.
            long scanPeriod = Math.max(SdkState.connectTimeout, 2000);
            HexUtils.logErrorTrace("wdlog", "startLeScan" + scanPeriod);
            // The stop task is posted before scanning starts; one still pending from an earlier
            // scan is removed first, so it cannot end this one early.
            handler.removeCallbacks(stopTask);
            handler.postDelayed(stopTask, scanPeriod);
            setScanning(true);
            this.adapter.startLeScan(leScanCallback);
            if (null != listener) {
                HexUtils.logErrorTrace("wdlog", "startLeScan");
                listener.onScanStarted(adapter);
            }
        } else {
            HexUtils.logErrorTrace("wdlog", " scanLeDevice enable:" + enable);
            // Clearing the flag first turns a still-pending timeout task into a no-op.
            setScanning(false);
            this.adapter.stopLeScan(leScanCallback);
            if (null != listener) {
                // This passes the live list, which the next start clears.
                listener.onScanStopped(adapter, foundDevices);
            }
        }
    }

    public boolean isScanning() {
        return scanning;
    }

    public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }
}
