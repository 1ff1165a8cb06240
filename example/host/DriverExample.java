/*
 * Runs one open, PIN check, serial read and close of the driver against KeyStandIn inside
 * Robolectric, started as a command-line program. main stores the filter and PIN as system
 * properties because JUnitCore creates the test instance itself and cannot pass arguments, and run
 * reads them back. Every driver call goes through print on one single-thread executor, so the
 * calls run in order on one worker thread and never on the main thread. The exit status is 0 only
 * when run finished without a failure.
 */
package host;

import android.app.Activity;

import cn.com.WD.JSYHbank_wd;
import keystandin.KeyStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Does the bank app's part, which can't be had here: on Robolectric, with the key stand-in, it
 * loads the driver and calls OpenDevice (on a worker thread), VerifyPin, GetSN and CloseDevice.
 * Arguments: device-name filter and PIN. Not a test: JUnit only starts Robolectric's sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverExample {

    public static void main(String[] args) {
        // Missing arguments fall back to the filter "KEY" and the PIN "00000000".
        System.setProperty("example.filter", args.length > 0 ? args[0] : "KEY");
        System.setProperty("example.pin", args.length > 1 ? args[1] : "00000000");
        Result result = JUnitCore.runClasses(DriverExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        new KeyStandIn().install();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSYHbank_wd driver = new JSYHbank_wd(activity);
        ExecutorService worker = Executors.newSingleThreadExecutor();
        String filter = System.getProperty("example.filter");
        String pin = System.getProperty("example.pin");
        // 15000 is passed as OpenDevice's timeout argument.
        print(worker, "OpenDevice(" + filter + ")", () -> driver.OpenDevice(filter, 15000));
        print(worker, "VerifyPin", () -> driver.VerifyPin(pin));
        print(worker, "GetSN", driver::GetSN);
        print(worker, "CloseDevice", driver::CloseDevice);
        worker.shutdown();
    }

    private static void print(ExecutorService worker, String call, Callable<?> job) throws Exception {
        Object value;
        try {
            // Each call gets 120 seconds, and a timeout escapes run as a failure. An exception
            // thrown by the call itself is printed as its result, so the later calls still run.
            value = worker.submit(job).get(120, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            value = e.getCause();
        }
        System.out.println(call + " -> " + value);
    }
}
