/*
 * Base class for the key tests. Before each test it installs the class's KeyStandIn, builds a new
 * Activity and JSYHbank_wd, starts a new single-thread worker and opens the key with OpenDevice.
 * After each test it closes the device and stops the worker. call runs a job on that worker with a
 * 120-second limit and rethrows a RuntimeException cause directly, so tests catch KeyCodeException
 * itself. errorOf turns that exception into its code.
 */
package cn.com.WD;

import android.app.Activity;

import com.wd.keydriver.KeyDriver.KeyCodeException;

import keystandin.KeyStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Joins the driver as the host app does: an Activity, JSYHbank_wd on it, calls on a worker thread,
 * and the key stand-in; one key for each test class, opened before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class KeyTestSupport {
    static final String FILTER = "KEY";
    private static KeyStandIn sharedKey;
    private static Class<?> keyOwner;

    KeyStandIn key;
    Activity activity;
    JSYHbank_wd driver;
    private ExecutorService worker;

    @Before
    public void openKey() throws Exception {
        // One KeyStandIn object is reused for every test of a class, and a new one is made when
        // the test class changes.
        if (keyOwner != getClass()) {
            sharedKey = new KeyStandIn();
            keyOwner = getClass();
        }
        key = sharedKey;
        // install runs before every test, including on a reused key.
        key.install();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        driver = new JSYHbank_wd(activity);
        worker = Executors.newSingleThreadExecutor();
        // Every test starts with the device open, and a non-zero code fails in setup.
        assertEquals(0, (int) call(() -> driver.OpenDevice(FILTER, 15000)));
    }

    @After
    public void closeKey() throws Exception {
        call(driver::CloseDevice);
        worker.shutdownNow();
    }

    /** Runs a driver call on the host's worker thread. */
    <T> T call(Callable<T> job) throws Exception {
        try {
            return worker.submit(job).get(120, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Only RuntimeException causes are unwrapped; any other cause stays inside the
            // ExecutionException.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw e;
        }
    }

    /** The KeyCodeException code a driver call ends with. */
    int errorOf(Callable<?> job) throws Exception {
        try {
            call(job);
        } catch (KeyCodeException e) {
            return e.getErrorCode();
        }
        // Getting here means the job returned normally. fail throws, so the return after it is
        // only there to satisfy the compiler.
        fail("no KeyCodeException");
        return 0;
    }
}
