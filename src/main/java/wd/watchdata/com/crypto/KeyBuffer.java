/*
 * Holds a 32-byte zero-filled buffer with length and offset counters starting at zero.
 */
package wd.watchdata.com.crypto;

public class KeyBuffer {
    int size;
    byte[] data;
    int length;
    int offset;

    public KeyBuffer() {
        this.size = 32;

        this.data = new byte[this.size];

        this.length = 0;

        this.offset = 0;

    }
}
