/*
 * Receives every state value passed to BleApduClient.setConnectionState, synchronously.
 */
package app.ble;

public interface StateListener {
    void onStateChanged(int state);
}
