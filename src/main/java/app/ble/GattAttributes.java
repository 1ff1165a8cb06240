/*
 * Keeps a GATT characteristic UUID as a string constant for code that looks characteristics up by
 * UUID.
 */
package app.ble;

/**
 * GATT attribute UUID strings.
 */
public class GattAttributes {
    public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
}
