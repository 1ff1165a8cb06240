/*
 * Builds a Robolectric GATT whose only service is BleApduClient.UART_SERVICE_UUID. That service
 * has one notify characteristic carrying the client characteristic configuration descriptor
 * (0x2902). The test runs handleServices and checks that the last bytes written to the GATT are
 * ENABLE_NOTIFICATION_VALUE. BleApduClient.bluetoothGatt is a static shared by every client, so
 * the test swaps in its own GATT and restores the previous one afterwards.
 */
package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

/** BleApduClient.handleServices: which discovered services get their notifications enabled. */
@RunWith(RobolectricTestRunner.class)
public class ServiceSetupTest {

    @Test
    public void aDeviceWithOnlyTheUartServiceGetsItsNotificationsEnabled() {
        String address = "00:11:22:33:44:66";
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        BluetoothGattService uart = new BluetoothGattService(BleApduClient.UART_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(notify);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(uart);
        // Without this the shadow rejects enabling notifications on this characteristic.
        shadow.allowCharacteristicNotification(notify);
        // A callback that ignores every event, set before notifyConnection and discoverServices so
        // they have one to report to.
        shadow.setGattCallback(new BluetoothGattCallback() {
        });
        shadow.notifyConnection(address);
        // Discovery makes the added service show up in gatt.getServices(), which is what
        // handleServices receives.
        gatt.discoverServices();

        // The previous link is saved because the other tests in this JVM that use KeyStandIn rely
        // on it.
        BluetoothGatt linked = BleApduClient.bluetoothGatt;
        BleApduClient client = new BleApduClient();
        BleApduClient.bluetoothGatt = gatt;
        try {
            client.handleServices(gatt.getServices());
            // getLatestWrittenBytes holds only the last write, so this shows the enable value was
            // the last thing handleServices wrote.
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadow.getLatestWrittenBytes());
        } finally {
            BleApduClient.bluetoothGatt = linked;
            // configureCharacteristics keeps the service it set up; the key stand-in serves fee9.
            client.configureCharacteristics(null, "0000fee9-0000-1000-8000-00805f9b34fb",
                    BleApduClient.APDU_REQUEST_UUID.toString());
        }
    }
}
