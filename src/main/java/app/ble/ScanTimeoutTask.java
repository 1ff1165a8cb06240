/*
 * Runs after the scan period and stops the scanner only if it is still scanning, so an
 * already-stopped scan is not stopped again.
 */
package app.ble;

import app.util.codec.HexUtils;

/**
 * stop ble scan
 */
class ScanTimeoutTask implements Runnable {
    final BleScanner scanner;

    ScanTimeoutTask(BleScanner scanner) {
        this.scanner = scanner;
    }

    public void run() {
        if (scanner.scanning) {
            HexUtils.logErrorTrace("wdlog", "postDelayed");
            scanner.scanLeDevice(false, 0L);
        }
    }

}
