/*
 * Handles outcome messages on the looper of the thread that runs ConnectUI.connect, always closing
 * the progress dialog first. Message 1 resets the connect state and reports a failure. Messages 2
 * and 3 report ok. Any other code, including the 5 that notifyResult posts, forwards message 1 to
 * timeoutHandler so the nested loop ends.
 */
package wd.watchdata.com.api;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ConnectResultHandler extends Handler {
    final ConnectUI owner;

	public ConnectResultHandler(ConnectUI connectUI, Looper looper) {
        super(looper);
        this.owner = connectUI;
    }

    public void handleMessage(Message message) {
		if((ConnectUI.progressDialog != null) && ConnectUI.progressDialog.isShowing()) {
    		ConnectUI.progressDialog.dismiss();
    	}
        if (message.what == 1) {
            SdkState.connectState = 0;
            SdkState.connected = false;
            // An empty device list means the scan found nothing, so size 0 reports scanerror and
            // size 1 or more reports error.
            if(SdkState.foundDevices.size()<1)
            {
            owner.notifyResult("scanerror");	
            }
            else {
            	owner.notifyResult("error");
            }
           
        } else if (message.what == 2) {
			if((ConnectUI.progressDialog != null) && ConnectUI.progressDialog.isShowing()) {
				ConnectUI.progressDialog.dismiss();
			}
        	SdkState.connectState = 1;
            owner.notifyResult("ok");
        } else if (message.what == 3) {
        	if((ConnectUI.progressDialog != null) && ConnectUI.progressDialog.isShowing()) {
        		ConnectUI.progressDialog.dismiss();
        	}
        	SdkState.connectState = 1;
            owner.notifyResult("ok");
        } else {
			Message message2 = new Message();
	        message2.what = 1;
	        owner.timeoutHandler.sendMessage(message2);
		}
    }

}
