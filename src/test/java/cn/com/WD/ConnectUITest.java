/*
 * Drives ConnectUI.connect as a host without a remembered address would. The link is closed,
 * SdkState.targetAddress is cleared and the key stops advertising, so connect has to scan and
 * wait. ConnectUI is created, and connect runs, on one host thread that has its own Looper. The
 * tests post checks onto that thread while connect is blocked. One test watches the progress
 * dialog appear and close as the key starts advertising, and the other cancels a scan after
 * Bluetooth is turned off.
 */
package cn.com.WD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import wd.watchdata.com.api.ConnectUI;
import wd.watchdata.com.api.SdkState;

/** Connect with a progress dialog, and cancel. */
public class ConnectUITest extends KeyTestSupport {
    private final ExecutorService host = Executors.newSingleThreadExecutor();
    private ConnectUI connectUI;
    private Looper hostLooper;

    /** As a host without a remembered key: ConnectUI scans, on a worker thread with a Looper. */
    private Future<String> startConnect(int progressMode) throws Exception {
        call(driver::CloseDevice);
        SdkState.targetAddress = null;
        key.setAdvertising(false);
        // ConnectUI is built on the thread that will call connect, after Looper.prepare.
        // hostLooper is kept so tests can post jobs to that thread.
        connectUI = host.submit(() -> {
            Looper.prepare();
            hostLooper = Looper.myLooper();
            return new ConnectUI(activity);
        }).get();
        // The single-thread executor runs this after the constructor job, on the same prepared
        // thread, and the Future ends with connect's result string.
        return host.submit(() -> connectUI.connect(activity, null, progressMode));
    }

    private static boolean holds(View view, Class<?> type) {
        // Depth-first walk of the view tree, true as soon as any view is of the given type.
        if (type.isInstance(view)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), type)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void progressDialogShowsWhileConnecting() throws Exception {
        Future<String> result = startConnect(1);
        // runs on the connecting thread once connect() waits in its loop, the dialog set up
        CompletableFuture<Dialog> shown = new CompletableFuture<>();
        // The dialog is read on the host thread itself. The 30-second get fails the test if that
        // thread's Looper never runs the job.
        new Handler(hostLooper).post(() -> shown.complete(ShadowDialog.getLatestDialog()));
        Dialog dialog = shown.get(30, TimeUnit.SECONDS);
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        View content = dialog.getWindow().getDecorView();
        assertTrue(holds(content, ProgressBar.class));
        assertTrue(holds(content, TextView.class));
        // Once the key advertises, the scan can find it, so connect returns "ok" and must have
        // closed the dialog.
        key.setAdvertising(true);
        assertEquals("ok", result.get(60, TimeUnit.SECONDS));
        assertFalse(dialog.isShowing());
        host.shutdownNow();
    }

    @Test
    public void cancelEndsThePendingConnectOnceBluetoothIsOff() throws Exception {
        Future<String> result = startConnect(0);
        // The pause lets the scan start before Bluetooth goes off, and cancel then has to end
        // connect with "scanerror" within 5 seconds.
        Thread.sleep(300);
        key.setBluetoothEnabled(false);
        connectUI.cancel();
        assertEquals("scanerror", result.get(5, TimeUnit.SECONDS));
        host.shutdownNow();
    }
}
