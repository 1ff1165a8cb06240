/*
 * Drives envelope sealing, group signing and protected trade signing through the driver from
 * KeyTestSupport, with the PIN verified before each test. Receiver keys are fresh secp256r1
 * points, each laid out as a 32-byte X then a 32-byte Y. Group keys are fixed byte patterns
 * imported through the group-signature calls. Results come back through call, and the failing
 * cases are checked by the integer code errorOf gives.
 */
package cn.com.WD;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import wd.watchdata.com.api.SdkState;

/** Envelope, group signature, protected trade signing. */
public class SealAndGroupTest extends KeyTestSupport {

    /**
     * Every test here needs a verified PIN, so 00000000 is verified before each one.
     */
    @Before
    public void pinVerified() throws Exception {
        call(() -> driver.VerifyPin("00000000"));
    }

    /** n receiver public keys, X then Y, 64 bytes each. */
    static byte[] receivers(int n) throws Exception {
        // A new key pair is generated for each receiver, so every call gives different keys; only
        // the public points are kept.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        byte[] keys = new byte[64 * n];
        for (int i = 0; i < n; i++) {
            ECPublicKey key = (ECPublicKey) generator.generateKeyPair().getPublic();
            copy(key.getW().getAffineX(), keys, 64 * i);
            copy(key.getW().getAffineY(), keys, 64 * i + 32);
        }
        return keys;
    }

    /**
     * Writes value as exactly 32 big-endian bytes ending at offset + 32. toByteArray may add a
     * leading sign byte (33 bytes, and the first is dropped here) or give fewer than 32 bytes,
     * which are right-aligned over the zeros already in the array.
     */
    private static void copy(BigInteger value, byte[] to, int offset) {
        byte[] raw = value.toByteArray();
        int length = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - length, to, offset + 32 - length, length);
    }

    /**
     * Uses fixed, non-random group keys: a 256-byte public key of 0x5A bytes and a 209-byte
     * private key of i * 31 cut to a byte. The pair check is asserted to return 0 before either
     * import, and then each import must return 0.
     */
    void importGroupKeys() throws Exception {
        byte[] pub = new byte[256];
        byte[] pri = new byte[209];
        Arrays.fill(pub, (byte) 0x5A);
        for (int i = 0; i < pri.length; i++) {
            pri[i] = (byte) (i * 31);
        }
        assertEquals(0, (int) call(driver::BC_GS_CheckKeyPair));
        assertEquals(0, (int) call(() -> driver.BC_GS_ImportMPubKey(pub)));
        assertEquals(0, (int) call(() -> driver.BC_GS_ImportMPriKey(pri)));
    }

    @Test
    public void envelopeOpensToTheData() throws Exception {
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // Runs with one and then two receivers; count is a final copy of n so the lambdas can
        // capture it.
        for (int n = 1; n <= 2; n++) {
            final int count = n;
            byte[] keys = receivers(n);
            byte[] envelope = call(() -> driver.BC_BE_Enc(data, data.length, count, keys));
            // The envelope grows by 64 bytes per receiver, and 304 is the 300 data bytes rounded
            // up to whole 16-byte blocks (19 × 16). With n = 1 that is 96 + 64 + 304 = 464.
            assertEquals(96 + 64 * n + 304, envelope.length);
            assertArrayEquals(data, call(() -> driver.BC_BE_Dec(envelope, count)));
            // One flipped bit near the end must make decryption give null rather than altered
            // data.
            envelope[envelope.length - 20] ^= 1;
            assertNull(call(() -> driver.BC_BE_Dec(envelope, count)));
        }
        byte[] keys = receivers(3);
        // Flipping the low bit of the first receiver's X leaves (X, Y) off the curve in practice,
        // so sealing to three receivers must fail with 5.
        keys[0] ^= 1;
        assertEquals("a receiver key that is no point", 5, errorOf(() -> driver.BC_BE_Enc(data, data.length, 3, keys)));
    }

    @Test
    public void groupSignatureVerifies() throws Exception {
        importGroupKeys();
        byte[] data = "batch 12".getBytes();
        byte[] signature = call(() -> driver.BC_GS_Sign(data));
        assertEquals(32, signature.length);
        assertEquals(0, (int) call(() -> driver.BC_GS_Verify(data, signature)));
        assertEquals(5, errorOf(() -> driver.BC_GS_Verify("batch 13".getBytes(), signature)));
    }

    @Test
    public void protectedTradeSigningGivesAGroupSignature() throws Exception {
        importGroupKeys();
        call(driver::ECCGenKey);
        byte[] keys = receivers(1);
        byte[] signature = call(() -> driver.BC_WD_TradeSignProtect(EccTest.transaction(80), null, 1, keys));
        assertEquals(32, signature.length);
        // The signature is checked against the bytes the card records as last group-signed, so the
        // test need not rebuild what the trade signing handed to the group signature.
        assertEquals(0, (int) call(() -> driver.BC_GS_Verify(key.card.lastGroupSigned(), signature)));
        SdkState.pinText = "77777777";
        // With SdkState.pinText changed to a PIN other than the verified one, protected signing
        // fails with 4096 + 5 rather than with 5.
        assertEquals(4096 + 5, errorOf(() -> driver.BC_WD_TradeSignProtect(EccTest.transaction(80), null, 1, keys)));
        // initToken resets the key with the default PIN. The PIN is then verified and an EC key
        // generated again, so the last two failures can only come from the group key the reset
        // removed.
        assertEquals(0, (int) call(() -> driver.initToken("00000000")));
        call(() -> driver.VerifyPin("00000000"));
        call(driver::ECCGenKey);
        assertEquals("no group key", 5, errorOf(() -> driver.BC_GS_Sign("batch 14".getBytes())));
        assertEquals("no group key", 5, errorOf(() -> driver.BC_WD_TradeSignProtect(EccTest.transaction(80), null, 1, keys)));
    }
}
