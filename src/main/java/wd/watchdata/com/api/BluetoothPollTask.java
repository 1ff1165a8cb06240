/*
 * Background loop started by ConnectUI.cancel. It checks the Bluetooth adapter every 500 ms, and
 * once the adapter is off it posts message 1 to resultHandler, so the pending connect reports
 * failure, then ends.
 */
package wd.watchdata.com.api;

import android.os.Message;
import android.os.SystemClock;

class BluetoothPollTask implements Runnable {
    final ConnectUI owner;

    BluetoothPollTask(ConnectUI connectUI) {
        this.owner = connectUI;
    }

    @Override
    public void run() {
        while (true) {
            if (owner.isBluetoothEnabled() == 0) {
                Message message = new Message();
                message.what = 1;
                owner.resultHandler.sendMessage(message);
                return;
            }
            SystemClock.sleep(500L);
        }
    }
}
