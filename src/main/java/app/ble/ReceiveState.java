/*
 * Reassembly progress: no reply yet, awaiting continuation packets, or complete.
 */
package app.ble;

enum ReceiveState {
    STATE_NO_DATA,
    STATE_WAIT_NEXT,
    STATE_FINISHED;

    public boolean isFinished() {
        return this.matches(STATE_FINISHED);
    }

    public boolean matches(ReceiveState other) {
        return this == other;
    }
}
