/*
 * Checks connection handling through JSYHbank_wd after KeyTestSupport has opened the key. It
 * covers finding the key by name, failing with code 1 when no device matches or Bluetooth is off,
 * and reconnecting to SdkState.targetAddress while the key does not advertise. It also covers
 * connecting through WDKeyManager directly and getting no serial number after CloseDevice.
 */
package cn.com.WD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import keystandin.KeyStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import wd.watchdata.com.api.SdkState;
import wd.watchdata.com.api.WDKeyManager;

/** Connect, reconnect, disconnect, serial number. */
public class ConnectionTest extends KeyTestSupport {
    private static final String DISCOVERED = "com.watchdata.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";

    @Test
    public void connectsToTheKeyFoundByName() throws Exception {
        assertTrue(key.isLinked());
        assertEquals(KeyStandIn.ADDRESS, SdkState.targetAddress);
        boolean discovered = false;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (DISCOVERED.equals(intent.getAction())) {
                // Only the last discovery broadcast counts; its int extra, stored under the action
                // string itself, must be 0.
                discovered = intent.getIntExtra(DISCOVERED, -1) == 0;
            }
        }
        assertTrue(discovered);
        assertEquals("the key still answers", key.card.serial, call(driver::GetSN));
    }

    @Test
    public void connectFailsWithoutAMatchingDeviceOrWithBluetoothOff() throws Exception {
        call(driver::CloseDevice);
        // Both a name that matches no device and Bluetooth off give 1 within the 2000 timeout.
        // With Bluetooth back on, the same filter connects.
        assertEquals(1, (int) call(() -> driver.OpenDevice("NO-SUCH-DEVICE", 2000)));
        key.setBluetoothEnabled(false);
        assertEquals(1, (int) call(() -> driver.OpenDevice(FILTER, 2000)));
        key.setBluetoothEnabled(true);
        assertEquals(0, (int) call(() -> driver.OpenDevice(FILTER, 15000)));
    }

    @Test
    public void reconnectsToTheRememberedAddressWithoutScanning() throws Exception {
        assertEquals(0, (int) call(driver::CloseDevice));
        // With advertising off a scan cannot find the key, so a 0 from OpenDevice shows it used
        // the remembered address.
        key.setAdvertising(false);
        assertEquals(0, (int) call(() -> driver.OpenDevice(FILTER, 15000)));
        assertTrue(key.isLinked());
        assertEquals(key.card.serial, call(driver::GetSN));
    }

    @Test
    public void connectsStraightToAKnownAddressBeforeAnyScan() throws Exception {
        call(driver::CloseDevice);
        int[] state = new int[1];
        // connect returns before the link is up. The listener later receives 1, which is polled up
        // to 100 times at 50 ms, about 5 seconds.
        call(() -> new WDKeyManager().connect(s -> state[0] = s));
        for (int i = 0; i < 100 && state[0] != 1; i++) {
            Thread.sleep(50);
        }
        assertEquals("connected", 1, state[0]);
    }

    @Test
    public void disconnectDropsTheLink() throws Exception {
        assertEquals(0, (int) call(driver::CloseDevice));
        assertFalse(key.isLinked());
        // With the link closed, GetSN yields null instead of throwing.
        assertNull(call(driver::GetSN));
    }
}
