/*
 * Turns WDKeyManager state codes into ConnectUI results. Code 1 marks the link connected and
 * reports ok after 100 ms. Code 2 only sleeps 200 ms and reports nothing. Code 5 reports
 * scanerror, and every other code resets the state and reports error.
 */
package wd.watchdata.com.api;

import android.os.SystemClock;

class ConnectStateListener implements StateListener {
    final ConnectUI owner;

    ConnectStateListener(ConnectUI connectUI) {
        this.owner = connectUI;
    }

    @Override
    public void onStateChanged(int actionCode) {
        if (actionCode == 1) {
            SystemClock.sleep(100L);
            SdkState.connectState = 1;
            SdkState.connected = true;
            owner.notifyResult("ok");
        } else if (actionCode == 2) {
            SystemClock.sleep(200L);
        } 
        else if (actionCode == 5) {
            SdkState.connectState = 0;
            SdkState.connected = false;
            owner.notifyResult("scanerror");
        }
        else {
            SdkState.connectState = 0;
            SdkState.connected = false;
            owner.notifyResult("error");
        }
    }
}
