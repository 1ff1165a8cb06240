/*
 * Holds one reassembled reply: payload bytes in buffer (512 by default), the declared length in
 * offset, bytes still expected in remaining, and the append position in received; reset clears
 * counters, not bytes.
 */
package app.ble;

class ReceiveBuffer {
    final BleApduClient owner;
    public byte[] buffer;
    public int offset;
    public int limit;
    public int capacity;
    public int remaining;
    public int received;
    public byte checksum;

    public ReceiveBuffer(BleApduClient client) {
        this(client, 512);
    }

    public ReceiveBuffer(BleApduClient client, int size) {
        this.owner = client;
        this.buffer = new byte[size];
        this.offset = 0;
        this.capacity = size;
        this.limit = 0;
        this.remaining = 0;
        this.received = 0;
    }

    public void reset() {
        this.offset = 0;
        this.limit = 0;
        this.remaining = 0;
        this.received = 0;
    }
}
