/*
 * Runs a blocking Bluetooth connect. connect() arms a timeout, can show a progress dialog and
 * hands a listener to WDKeyManager. It then runs a nested Looper.loop() on the calling thread
 * until a result arrives. Each result is a string passed to notifyResult, which stores it and
 * posts message 5 to ConnectResultHandler. That handler closes the dialog and signals
 * ExitLoopHandler, whose exception ends the loop, so connect() returns the stored text.
 * TimeoutTask and BluetoothPollTask send failures down the same path with message 1, and
 * SdkState.timeoutFlag lets the loop be left once.
 */
package wd.watchdata.com.api;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ConnectUI extends Dialog {
    private static Activity activity;
	private WDKeyManager keyManager = null;
    private String result = null;
    /**
     * Static so that ConnectResultHandler can close it through the class without a reference to
     * this instance.
     */
    static ProgressDialog progressDialog = null ;
	private int progressMode = 0;

    private Activity hostActivity;
    String message = null;
    private Looper looper = null ;

    Handler timeoutHandler ;
    Handler resultHandler = null ;
	private static ConnectUI instance = null ;

	StateListener listener = new ConnectStateListener(this);
    public ConnectUI(Context context) {
        super(context);
    }
    private void addProgressViews(LinearLayout linearLayout, Context context,String signText) {
    	ProgressBar progressBar = new ProgressBar(context); 
    	progressBar.setBackgroundColor(Color.TRANSPARENT);
    	LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
    			LinearLayout.LayoutParams.WRAP_CONTENT,
    			LinearLayout.LayoutParams.WRAP_CONTENT);
    	layout.gravity = Gravity.CENTER;
    	progressBar.setLayoutParams(layout);
		TextView label = new TextView(context);
    	label.setText(signText);
    	label.setTextColor(Color.WHITE);
    	label.setBackgroundColor(Color.TRANSPARENT);
    	label.setLayoutParams(layout);
    	linearLayout.addView(progressBar);
    	linearLayout.addView(label);
    }
    private void showProgressDialog(long delayMillis,String dialogTitle,String signText)
    {
		LinearLayout linearLayout = new LinearLayout(hostActivity);
    	linearLayout.setOrientation(LinearLayout.VERTICAL);
    	linearLayout.setBackgroundColor(Color.TRANSPARENT);
    	addProgressViews(linearLayout, hostActivity,signText);
    	progressDialog = new ProgressDialog(hostActivity);
    	DisplayMetrics dm = hostActivity.getResources().getDisplayMetrics();
    	int height = dm.heightPixels;
    	WindowManager.LayoutParams wl = progressDialog.getWindow().getAttributes();
	    // Moves the dialog down by a ninth of the screen height; a 1920-pixel screen gives an
	    // offset of 213.
	    wl.y = height/9;
	    progressDialog.getWindow().setAttributes(wl);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		progressDialog.show();
		// Called after show() so the custom layout replaces the dialog's own layout, which is set
		// up when it is first shown.
		progressDialog.getWindow().setContentView(linearLayout);
    }
    public void setMessage(String message)
    {
    	this.message = message;
    }
	/**
	 * Must run on a thread with a Looper, because both handlers bind to it. progressMode 1 shows
	 * the dialog. The return value is whatever text notifyResult stored last, such as ok, error or
	 * scanerror.
	 */
	public String connect(Activity hostActivity, View anchor, int progressMode)
	{	this.activity = hostActivity;
		this.hostActivity = hostActivity;
		this.progressMode = progressMode;
		keyManager = WDKeyManager.getInstance(hostActivity);
		// Arms both TimeoutTask and ExitLoopHandler; ExitLoopHandler clears it again.
		SdkState.timeoutFlag = 1;

		TimeoutTask timeoutTask = new TimeoutTask(this);
        // Built with the pending task so that leaving the loop can cancel the timeout still queued
        // on resultHandler.
        timeoutHandler = new ExitLoopHandler(this, timeoutTask);

        if (progressMode == 1) {
        	showProgressDialog(0, "\u93bb\u612e\u305a","\u7487\u98ce\u25e2\u935a\ufffd...");
		}
         looper = Looper.myLooper();
         resultHandler = new ConnectResultHandler(this, looper);
         // resultHandler must exist before this call, because a failure reported straight away
         // calls notifyResult, which posts to it; that message waits in the queue until the loop
         // starts.
         registerStateListener();

        // With the default 15000 the timeout fires 15 seconds after the loop begins, unless
        // ExitLoopHandler removes it first.
        resultHandler.postDelayed(timeoutTask, SdkState.connectTimeout);
        // Blocks until ExitLoopHandler throws to leave the loop
        try {
             Looper.loop();
         } catch (RuntimeException e1) {
         }
		return result;
	}

	/**
	 * Returns 1 or 0 instead of a boolean. It relies on the static activity, so it only works
	 * after connect() has set it.
	 */
	final int isBluetoothEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter.isEnabled()) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Replaces Dialog.cancel. Instead of closing anything, it starts a thread that reports failure
     * only once Bluetooth is turned off.
     */
    public void cancel() {
        new Thread(new BluetoothPollTask(this)).start();
    }

    void registerStateListener() {
        keyManager.connect(listener);
    }

	public void setResult(String result) {
        this.result = result;
    }

	/**
	 * Message 5 falls into the last branch of ConnectResultHandler, which closes the dialog and
	 * ends the loop.
	 */
	public void notifyResult(String text) {
        setResult(text);
        Message message = Message.obtain();
        message.what = 5;
        resultHandler.sendMessage(message);
    }

}
