/*
 * Holds one static, untyped list shared across the process; clearItems empties it in place.
 */
package app.ble;

import java.util.ArrayList;

public class DeviceList {

    public static ArrayList items = new ArrayList<>();

    public static void clearItems() {
        items.clear();
    }
}
