/*
 * Filled by sendApdu: reply bytes in data from offset to limit, plus the header checksum.
 */
package app.ble;

public class ApduResponse {
    public byte[] data;
    public int offset;
    public int limit;
    public byte checksum;

    public ApduResponse() {
    }

    @Override
    public String toString() {
        return "Data=" + this.data + "; Offset=" + this.offset + "; Limit=" + this.limit;
    }
}
