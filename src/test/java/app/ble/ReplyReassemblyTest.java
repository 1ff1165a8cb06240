/*
 * Feeds notification packets straight into BleGattCallback and checks the receive state and buffer
 * of the BleApduClient it fills. A reply frame starts with a 5-byte header: byte 0 is 0x13 and
 * bytes 2 and 3 hold the reply length, high byte first. The first packet carries the header plus
 * up to 15 reply bytes, and later packets carry only raw continuation bytes. The tests cover
 * one-packet and multi-packet replies, malformed first packets, and which write callbacks count as
 * an acknowledgement.
 */
package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.UUID;

import wd.watchdata.com.api.SdkState;

/** BleGattCallback's reassembly of framed replies from notifications, and its write acks. */
@RunWith(RobolectricTestRunner.class)
public class ReplyReassemblyTest {
    private final BleApduClient client = new BleApduClient();
    private final BleGattCallback callback = new BleGattCallback(client);
    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
            UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);

    @Before
    public void linkUp() {
        // SdkState.connected is a shared static, so it is set for each test and reset afterwards
        // to leave later test classes with the link down.
        SdkState.connected = true;
    }

    @After
    public void linkDown() {
        SdkState.connected = false;
    }

    private void feed(byte... packet) {
        // The same characteristic object is reused, and setValue replaces its bytes before each
        // callback.
        notify.setValue(packet);
        callback.onCharacteristicChanged(null, notify);
    }

    private static byte[] reply(int length) {
        byte[] reply = new byte[length];
        for (int i = 0; i < length; i++) {
            // Bytes 1..length, wrapping past 255, so a missing or misplaced byte changes the array
            // compare.
            reply[i] = (byte) (i + 1);
        }
        return reply;
    }

    private static byte[] header(int length, byte[] reply, int from, int to) {
        // The packet is 5 header bytes followed by reply[from, to), and bytes 1 and 4 stay zero.
        // For example, header(40, reply, 0, 15) gives 20 bytes with byte 2 = 0x00 and byte 3 =
        // 0x28.
        byte[] packet = new byte[5 + to - from];
        packet[0] = 0x13;
        packet[2] = (byte) (length >> 8);
        packet[3] = (byte) length;
        System.arraycopy(reply, from, packet, 5, to - from);
        return packet;
    }

    @Test
    public void shortReplyCompletesInTheFirstPacket() {
        byte[] reply = reply(15);
        feed(header(15, reply, 0, 15));
        assertEquals(ReceiveState.STATE_FINISHED, client.receiveState);
        assertEquals(15, client.receiveBuffer.offset);
        assertArrayEquals(reply, Arrays.copyOf(client.receiveBuffer.buffer, 15));
    }

    @Test
    public void longReplyIsJoinedFromFollowingPackets() {
        byte[] reply = reply(40);
        // A 40-byte reply arrives as 15 + 20 + 5 bytes. The state stays WAIT_NEXT until the joined
        // count reaches the header's 40, then becomes FINISHED.
        feed(header(40, reply, 0, 15));
        assertEquals(ReceiveState.STATE_WAIT_NEXT, client.receiveState);
        feed(Arrays.copyOfRange(reply, 15, 35));
        assertEquals(ReceiveState.STATE_WAIT_NEXT, client.receiveState);
        feed(Arrays.copyOfRange(reply, 35, 40));
        assertEquals(ReceiveState.STATE_FINISHED, client.receiveState);
        assertEquals(40, client.receiveBuffer.offset);
        assertArrayEquals(reply, Arrays.copyOf(client.receiveBuffer.buffer, 40));
    }

    @Test
    public void malformedFirstPacketIsDropped() {
        // Four bytes cannot hold the 5-byte header, so the packet must leave the state at NO_DATA.
        feed((byte) 0x13, (byte) 0, (byte) 0, (byte) 2);
        assertEquals(ReceiveState.STATE_NO_DATA, client.receiveState);
        byte[] reply = reply(6);
        // A length of 6 fits one first packet, but only 4 reply bytes come, so the packet is
        // dropped instead of waiting for more. The next complete packet is then parsed from
        // scratch.
        feed(header(6, reply, 0, 4));
        assertEquals("short reply must fit its first packet", ReceiveState.STATE_NO_DATA, client.receiveState);
        feed(header(6, reply, 0, 6));
        assertEquals(ReceiveState.STATE_FINISHED, client.receiveState);
        assertArrayEquals(reply, Arrays.copyOf(client.receiveBuffer.buffer, 6));
    }

    @Test
    public void onlyASuccessfulWriteOfThePendingPacketIsAnAck() {
        BluetoothGattCharacteristic request = new BluetoothGattCharacteristic(
                BleApduClient.APDU_REQUEST_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        byte[] packet = header(3, reply(3), 0, 3);
        // pendingPacket is a separate copy, so the ack must match the written packet by content.
        client.pendingPacket = packet.clone();
        request.setValue(packet);
        // A failed status on the matching packet must not set writeAcked; only GATT_SUCCESS does.
        callback.onCharacteristicWrite(null, request, BluetoothGatt.GATT_FAILURE);
        assertFalse(client.writeAcked);
        callback.onCharacteristicWrite(null, request, BluetoothGatt.GATT_SUCCESS);
        assertTrue(client.writeAcked);
    }
}
