/*
 * Holds a 256-byte zero-filled state table and two indices, both starting at zero.
 */
package wd.watchdata.com.crypto;

public class StreamState {


    byte[] state;
    int iIndex;
    int jIndex;

    public StreamState() {
        //	 256B
        this.state = new byte[256];

        this.iIndex = 0;

        this.jIndex = 0;
    }

}
