/*
 * Checks the crypto helpers against JDK results. RsaUtils rebuilds a public key from its modulus
 * in hex and verifies JDK signatures. SecureCipher maps hash ids to digests and computes a key
 * MAC. A SecureChannel set to the same key state decrypts what it encrypted.
 */
package wd.watchdata.com.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

/** RsaUtils' key building and verification, SecureCipher's digest ids and key MAC, SecureChannel. */
public class CryptoTest {

    /**
     * Gives the modulus as exactly size bytes of uppercase hex, 2 * size digits. A generated
     * 2048-bit modulus has its top bit set, so toByteArray gives 257 bytes and the leading sign
     * byte is cut off, leaving 256 bytes and 512 digits.
     */
    private static String modulusHex(RSAPublicKey key, int size) {
        byte[] raw = key.getModulus().toByteArray();
        byte[] modulus = Arrays.copyOfRange(raw, raw.length - size, raw.length);
        return String.format("%0" + (2 * size) + "X", new BigInteger(1, modulus));
    }

    @Test
    public void rsaPublicKeyIsBuiltFromTheModulusAndVerifies() throws Exception {
        for (int bits : new int[]{1024, 2048}) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(bits);
            KeyPair pair = generator.generateKeyPair();
            RSAPublicKey jdk = (RSAPublicKey) pair.getPublic();
            PublicKey built = RsaUtils.buildPublicKey(modulusHex(jdk, bits / 8), bits / 8);
            assertEquals(jdk.getModulus(), ((RSAPublicKey) built).getModulus());

            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(pair.getPrivate());
            signer.update("data".getBytes());
            byte[] signature = signer.sign();
            // Hash id 4 is SHA-1, matching the SHA1withRSA signature, and 0 means the signature is
            // valid. A changed message and hash id 5 both give 1.
            assertEquals(0, RsaUtils.verifySignature("data".getBytes(), built, signature, bits, (byte) 4));
            assertEquals(1, RsaUtils.verifySignature("date".getBytes(), built, signature, bits, (byte) 4));
            assertEquals("other hash id", 1, RsaUtils.verifySignature("data".getBytes(), built, signature, bits, (byte) 5));
        }
    }

    @Test
    public void digestIdsSelectTheHash() throws Exception {
        byte[] data = "abcdef".getBytes();
        // Ids 3, 4 and 5 select MD5, SHA-1 and SHA-256. The length limits the input, so 3 bytes
        // hash abc. Ids 2 and 6 give null.
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(data), SecureCipher.digest(3, data, data.length));
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(data), SecureCipher.digest(4, data, data.length));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("abc".getBytes()), SecureCipher.digest(5, data, 3));
        assertNull(SecureCipher.digest(2, data, data.length));
        assertNull(SecureCipher.digest(6, data, data.length));
    }

    @Test
    public void computeMacDependsOnTheKeyAndChecksItsLength() {
        SecureCipher cipher = new SecureCipher();
        byte[] key = new byte[16];
        // The MAC is 16 bytes and is the same from a new instance over a copy of the key. It
        // changes when one key byte does, and key lengths 7 and 65 give null.
        byte[] mac = cipher.computeMac(key, 16);
        assertEquals(16, mac.length);
        assertArrayEquals(mac, new SecureCipher().computeMac(key.clone(), 16));
        key[3] = 1;
        assertFalse(Arrays.equals(mac, cipher.computeMac(key, 16)));
        assertNull(cipher.computeMac(key, 7));
        assertNull(cipher.computeMac(new byte[65], 65));
    }

    @Test
    public void idleModeDecryptionUndoesEncryption() {
        byte[] key = "0123456789abcdef".getBytes();
        for (byte p3 : new byte[]{0x0A, 0x00}) {
            byte[] apdu = {(byte) 0x80, 0x34, 0x00, 0x1E, p3, 0x00, 0x08, 1, 2, 3, 4, 5, 6, 7, 8};
            SecureChannel channel = new SecureChannel();
            // updateState is called again with the key before decrypting, so both directions start
            // from the same state. The round trip is checked for a fifth byte of 0x0A and of 0x00.
            channel.updateState(key, 16);
            byte[] sealed = channel.encryptBlock(apdu, apdu.length, new int[1], 0);
            assertFalse(Arrays.equals(apdu, sealed));
            channel.updateState(key, 16);
            assertArrayEquals(apdu, channel.decryptBlock(sealed, sealed.length, new int[1], (byte) 0));
        }
    }
}
