/*
 * A mutable holder for one parsed key-index entry. Its fields are public and set directly by the
 * reader, and the class has no constructor or logic.
 */
package wd.watchdata.com.api;

/**
 * One 4-byte entry of the key index file (0006), as CardSession.loadKeyList reads it. No field is
 * checked, and defaults are Java's zero or null.
 */
public class KeyRecord {
    public String state;
    public String keyType;
    public String secondKeyType;
    public byte keyId;
    public byte flags;
    public int secondFileId;
    public int certFileId;
    public int keyBits;
}
