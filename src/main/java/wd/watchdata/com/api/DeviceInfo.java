package wd.watchdata.com.api;

/**
 * Plain public-field holder for one device. No field is checked, and defaults are Java's zero or
 * null.
 */
public class DeviceInfo {
    public String name;
    public String address;
    public String uuid;
    public byte statusFlags;
    public byte typeFlags;
    public int rssi;
    public int majorVersion;
    public int minorVersion;
}
