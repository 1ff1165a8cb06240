/*
 * Posted with the SdkState.connectTimeout delay. If the link is still down and connect() is still
 * waiting, it sends message 1 so ConnectResultHandler reports failure.
 */
package wd.watchdata.com.api;

import android.os.Message;

class TimeoutTask implements Runnable {
    final ConnectUI owner;

    TimeoutTask(ConnectUI connectUI) {
        this.owner = connectUI;
    }

    @Override
    public void run() {
        if (!SdkState.connected && SdkState.timeoutFlag == 1) {
            Message message = new Message();
            message.what = 1;
            owner.resultHandler.sendMessage(message);
        }
    }
}
