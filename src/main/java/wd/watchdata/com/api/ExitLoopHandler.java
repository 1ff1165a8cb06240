/*
 * Exit signal for the nested loop. The first message that arrives while timeoutFlag is 1 clears
 * the flag, removes the pending TimeoutTask and throws; later messages are ignored. Handler()
 * binds it to the Looper of the thread that creates it.
 */
package wd.watchdata.com.api;

import android.os.Handler;
import android.os.Message;

class ExitLoopHandler extends Handler {
    final ConnectUI owner;
    private final Runnable pendingTask;

    ExitLoopHandler(ConnectUI connectUI, Runnable runnable) {
        super();
        this.owner = connectUI;
        this.pendingTask = runnable;
    }

    public void handleMessage(Message message) {
        if (SdkState.timeoutFlag == 1) {
            SdkState.timeoutFlag = 0;
            owner.resultHandler.removeCallbacks(pendingTask);
            // Breaks out of Looper.loop() in ConnectUI.connect
            throw new RuntimeException();
        }
    }



}
