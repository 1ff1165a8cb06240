/*
 * Checks that stopping and restarting a scan restarts its period, using SdkState.connectTimeout
 * 10000 as the period and Robolectric's main-looper clock to move time.
 */
package app.ble;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import wd.watchdata.com.api.SdkState;

/** BleScanner's scan period. */
@RunWith(RobolectricTestRunner.class)
public class BleScannerTest {

    @Test
    public void aScanStartedAfterAStopRunsItsWholePeriod() {
        SdkState.connectTimeout = 10000;
        BleScanner scanner = new BleScanner(RuntimeEnvironment.getApplication(), "KEY", null);
        scanner.scanLeDevice(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        scanner.scanLeDevice(false);
        scanner.scanLeDevice(true);
        // The restart happens at 4000 ms, so 8000 ms later is 12000 ms overall. That is past the
        // first scan's end at 10000, yet the scan is still running. At 10500 ms after the restart
        // it has ended, so the stop cancelled the earlier timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000));
        assertTrue(scanner.isScanning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(scanner.isScanning());
    }
}
