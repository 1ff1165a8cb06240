/*
 * Turns link-state codes from the BLE layer into the SDK's own notifications. A connect code is
 * passed on as 1 after a short pause, and a disconnect code clears SdkState.connected and is
 * passed on as 2. A stop code ends a running scan of the WDKeyManager given to the constructor,
 * and any other code is ignored.
 */
package wd.watchdata.com.api;

import app.ble.StateListener;
import app.util.codec.HexUtils;

//连接状态监听

public class LinkStateListener implements StateListener {

    final WDKeyManager keyManager;

    public LinkStateListener(WDKeyManager keyManager){
        this.keyManager=keyManager;
    }

    @Override
    public void onStateChanged(int connectState) {
        // 连接成功
        if (connectState == 8) {
            HexUtils.logErrorTrace("wdlog", "onConnectStateChangedCONNECT");
            try {
                // An interrupt during the 50 ms pause is only logged, and listeners are still
                // notified.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            WDKeyManager.notifyStateListeners(1);
        }
        // 连接断开
        if (connectState == 0) {
            HexUtils.logErrorTrace("wdlog", "onConnectStateChangedDISCONNECT");
            SdkState.connected = false;
            WDKeyManager.notifyStateListeners(2);
        }

        // 停止连接
        if (connectState == 10) {
            HexUtils.logErrorTrace("wdlog", "onConnectStateChangedSTOP");
            if (keyManager.bleScanner != null && keyManager.bleScanner.isScanning())
                keyManager.bleScanner.setScanning(false);
        }
    }
}
