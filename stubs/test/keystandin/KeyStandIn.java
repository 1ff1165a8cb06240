package keystandin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Stand-in for the Bluetooth LE security key, a device that can't be had here: it advertises,
 * serves the key's GATT service on Robolectric's Bluetooth shadows, takes framed APDUs and answers
 * them from its card (KeyCard). Every callback reaches the driver from one radio thread, as on a
 * phone. It also sets up the phone (adapter on, BLE feature, permissions, a clock that runs).
 */
public class KeyStandIn {
    public static final String NAME = "WDKEY-BLE-STANDIN";
    public static final String ADDRESS = "5C:F8:21:00:A0:17";
    static final UUID SERVICE = UUID.fromString("0000fee9-0000-1000-8000-00805f9b34fb");
    static final UUID REQUEST = UUID.fromString("d44bc439-abfd-45a2-b575-925416129600");
    static final UUID NOTIFY = UUID.fromString("d44bc439-abfd-45a2-b575-925416129601");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static boolean clockRunning;

    public final KeyCard card = new KeyCard();
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "key-radio");
        thread.setDaemon(true);
        return thread;
    });
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private volatile boolean linked;
    private volatile boolean advertising = true;
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private int requestLength;
    private int counter;

    public KeyStandIn() {
        radio.scheduleWithFixedDelay(this::advertise, 100, 100, TimeUnit.MILLISECONDS);
    }

    /** Sets up the phone and the key's radio for the current test (Robolectric resets both). */
    public void install() {
        startClock();
        ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter current = BluetoothAdapter.getDefaultAdapter();
        shadowOf(current).setEnabled(true);
        BluetoothDevice remote = current.getRemoteDevice(ADDRESS);
        shadowOf(remote).setName(NAME);
        shadowOf(remote).setGattConnectionInterceptor(this::onConnectGatt);
        linked = false;
        advertising = true;
        device = remote;
        adapter = current;
    }

    public void setBluetoothEnabled(boolean enabled) {
        shadowOf(adapter).setEnabled(enabled);
    }

    public void setAdvertising(boolean on) {
        advertising = on;
    }

    public boolean isLinked() {
        return linked;
    }

    /** Robolectric's clock stands still; the driver's timeouts need it to follow real time. */
    private static synchronized void startClock() {
        if (clockRunning) {
            return;
        }
        clockRunning = true;
        Thread clock = new Thread(() -> {
            long last = System.nanoTime();
            while (true) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
                long now = System.nanoTime();
                ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
                last = now;
            }
        }, "real-time-clock");
        clock.setDaemon(true);
        clock.start();
    }

    private void advertise() {
        BluetoothAdapter current = adapter;
        if (current == null || !current.isEnabled() || !advertising) {
            return;
        }
        List<BluetoothAdapter.LeScanCallback> callbacks;
        try {
            callbacks = new ArrayList<>(shadowOf(current).getLeScanCallbacks());
        } catch (ConcurrentModificationException e) {
            return;
        }
        for (BluetoothAdapter.LeScanCallback callback : callbacks) {
            // Every advertisement reports the same signal strength of -48 dBm. A real key's signal
            // strength, as the phone measures it, changes with distance and surroundings.
            callback.onLeScan(device, -48, new byte[]{0x02, 0x01, 0x06});
        }
    }

    private void onConnectGatt(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(REQUEST,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new Link(app, notify, shadow));
        radio.schedule(() -> {
            synchronized (this) {
                request.reset();
                requestLength = 0;
                card.newSession();
                linked = true;
            }
            shadow.notifyConnection(ADDRESS);
        }, 100, TimeUnit.MILLISECONDS);
    }

    /** The gatt's callback: hands every event on to the driver's callback from the radio thread. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic notify;
        private final ShadowBluetoothGatt shadow;

        Link(BluetoothGattCallback app, BluetoothGattCharacteristic notify, ShadowBluetoothGatt shadow) {
            this.app = app;
            this.notify = notify;
            this.shadow = shadow;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                linked = false;
                card.newSession();
                shadow.setWriteCharacteristicResult(1);
            }
            radio.execute(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            radio.execute(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            radio.execute(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] packet = characteristic.getValue().clone();
            radio.execute(() -> {
                app.onCharacteristicWrite(gatt, characteristic, status);
                byte[] reply = receive(packet);
                if (reply != null) {
                    notifyReply(gatt, reply);
                }
            });
        }

        /** Header (0x13, counter, length, checksum) and reply, in notifications of 20 bytes. */
        private void notifyReply(BluetoothGatt gatt, byte[] reply) {
            byte[] frame = new byte[reply.length + 5];
            frame[0] = 0x13;
            frame[1] = (byte) counter++;
            frame[2] = (byte) (reply.length >> 8);
            frame[3] = (byte) reply.length;
            int checksum = 0xAA;
            for (byte b : reply) {
                checksum ^= b;
            }
            frame[4] = (byte) checksum;
            System.arraycopy(reply, 0, frame, 5, reply.length);
            for (int i = 0; i < frame.length && linked; i += 20) {
                notify.setValue(Arrays.copyOfRange(frame, i, Math.min(i + 20, frame.length)));
                app.onCharacteristicChanged(gatt, notify);
            }
        }
    }

    /** Collects one request frame; returns the card's answer once the APDU is whole. */
    private synchronized byte[] receive(byte[] packet) {
        if (request.size() == 0 && requestLength == 0) {
            if (packet.length < 5 || packet[0] != 0x13) {
                return null;
            }
            requestLength = ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF);
            request.write(packet, 5, packet.length - 5);
        } else {
            request.write(packet, 0, packet.length);
        }
        if (request.size() < requestLength) {
            return null;
        }
        byte[] apdu = Arrays.copyOf(request.toByteArray(), requestLength);
        request.reset();
        requestLength = 0;
        return card.process(apdu);
    }
}
