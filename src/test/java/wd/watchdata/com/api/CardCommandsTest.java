/*
 * Checks CardCommands.buildSignatureBlock against a PKCS#1 v1.5 block built here independently for
 * SHA-256, SHA-1 and MD5. It also checks the algorithm ids that getAlgorithmId picks from key size
 * and hash id.
 */
package wd.watchdata.com.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/** CardCommands' PKCS#1 v1.5 signature block and its algorithm ids. */
public class CardCommandsTest {
    /**
     * Built without a key manager; only methods that need no card are called on it.
     */
    private final CardCommands commands = new CardCommands(null);

    /** 00 01 FF.. 00, DigestInfo prefix, hash: RFC 8017's EMSA-PKCS1-v1_5. */
    private static byte[] emsa(String prefixHex, byte[] hash, int size) {
        // Each prefix hex starts with 30, so toByteArray adds no sign byte and the prefix keeps
        // its exact length.
        byte[] prefix = new BigInteger(prefixHex, 16).toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(1);
        // Padding fills what is left after the two leading bytes, the 00 separator, the prefix and
        // the hash. For 256 bytes, a 19-byte prefix and a 32-byte hash, that is 202 bytes of FF.
        for (int i = 0; i < size - 3 - prefix.length - hash.length; i++) {
            out.write(0xFF);
        }
        out.write(0);
        out.write(prefix, 0, prefix.length);
        out.write(hash, 0, hash.length);
        return out.toByteArray();
    }

    @Test
    public void signatureBlockIsEmsaPkcs1() throws Exception {
        byte[] sha256 = MessageDigest.getInstance("SHA-256").digest("abc".getBytes());
        int[] length = new int[1];
        assertArrayEquals(emsa("3031300d060960864801650304020105000420", sha256, 256),
                commands.buildSignatureBlock(5, sha256, 32, 256, length));
        // length receives the DigestInfo length, prefix plus hash: 19 + 32 = 51. The later calls
        // pass null for it.
        assertEquals(32 + 19, length[0]);
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest("abc".getBytes());
        assertArrayEquals(emsa("3021300906052b0e03021a05000414", sha1, 128),
                commands.buildSignatureBlock(4, sha1, 20, 128, null));
        byte[] md5 = MessageDigest.getInstance("MD5").digest("abc".getBytes());
        assertArrayEquals(emsa("3020300c06082a864886f70d020505000410", md5, 256),
                commands.buildSignatureBlock(3, md5, 16, 256, null));
    }

    @Test
    public void algorithmIdsFollowKeySizeAndHash() {
        // Hash id 5 pairs with SHA-256 and 4 with SHA-1 elsewhere in these tests. Id 0x13 gives 14
        // for size 128 and 7 for size 256, and an unknown hash id gives 0.
        assertEquals(1, commands.getAlgorithmId(1024, (byte) 5));
        assertEquals(2, commands.getAlgorithmId(1024, (byte) 4));
        assertEquals(4, commands.getAlgorithmId(2048, (byte) 5));
        assertEquals(5, commands.getAlgorithmId(2048, (byte) 4));
        assertEquals(14, commands.getAlgorithmId(128, (byte) 0x13));
        assertEquals(7, commands.getAlgorithmId(256, (byte) 0x13));
        assertEquals(0, commands.getAlgorithmId(2048, (byte) 2));
    }
}
