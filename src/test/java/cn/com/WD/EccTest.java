/*
 * Each test starts with the PIN verified and a freshly generated ECC key, and results are checked
 * with BouncyCastle on secp256r1. The public key is a 64-byte X and Y pair that must lie on the
 * curve. ECCSign extends an RLP list with a signature that verifies over the Keccak-256 hash of
 * the unsigned list, and the driver's own ECCVerifySign accepts it. ECCEncrypt and getciperprikey
 * produce ciphertexts that ECCDecrypt turns back into the data, and the data must never show up in
 * APDU log lines.
 */
package cn.com.WD;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.crypto.digests.KeccakDigest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.util.Arrays;

import wd.watchdata.com.api.ByteUtils;

/** ECC key, transaction sign and verify, encrypt and decrypt. */
public class EccTest extends KeyTestSupport {
    static final ECNamedCurveParameterSpec CURVE = ECNamedCurveTable.getParameterSpec("secp256r1");

    @Before
    public void eccKey() throws Exception {
        call(() -> driver.VerifyPin("00000000"));
        assertEquals(0, (int) call(driver::ECCGenKey));
    }

    /** An RLP list with a one-byte length: 0xF8, length, items. */
    static byte[] transaction(int length) {
        // There is one length byte, so length must be at most 255. For example, transaction(100)
        // is 102 bytes starting F8 64, and each item byte is 0x80 + i truncated.
        byte[] rlp = new byte[length + 2];
        rlp[0] = (byte) 0xF8;
        rlp[1] = (byte) length;
        for (int i = 2; i < rlp.length; i++) {
            rlp[i] = (byte) (0x80 + i);
        }
        return rlp;
    }

    @Test
    public void genKeyGivesANewPointOnTheCurve() throws Exception {
        byte[] first = call(driver::ECCGetPubKey);
        assertEquals(0, (int) call(driver::ECCGenKey));
        byte[] second = call(driver::ECCGetPubKey);
        assertEquals(64, second.length);
        // X is bytes 0..31 and Y is 32..63, both unsigned big-endian, and isValid checks the point
        // against the curve equation.
        assertTrue(CURVE.getCurve().createPoint(new BigInteger(1, Arrays.copyOf(second, 32)),
                new BigInteger(1, Arrays.copyOfRange(second, 32, 64))).isValid());
        assertFalse(Arrays.equals(first, second));
    }

    @Test
    public void signedTransactionCarriesAVerifiableSignature() throws Exception {
        byte[] rlp = transaction(100);
        byte[] signed = call(() -> driver.ECCSign(rlp, null));
        // For transaction(100) the list is 102 bytes, and the signed form is 169 bytes with byte 1
        // = 167, the new content length. One byte sits at index 102, marker 0xa0 is at 103 with r
        // at 104..135, and marker 0xa0 is at 136 with s at 137..168.
        assertEquals(rlp.length + 67, signed.length);
        assertEquals(rlp.length + 65, signed[1] & 0xFF);
        // The items after the two header bytes must be copied unchanged.
        assertArrayEquals(Arrays.copyOfRange(rlp, 2, rlp.length), Arrays.copyOfRange(signed, 2, rlp.length));
        assertEquals((byte) 0xa0, signed[rlp.length + 1]);
        assertEquals((byte) 0xa0, signed[rlp.length + 34]);
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(signed, rlp.length + 2, rlp.length + 34));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(signed, rlp.length + 35, rlp.length + 67));
        byte[] pub = call(driver::ECCGetPubKey);
        ECDSASigner verifier = new ECDSASigner();
        verifier.init(false, new ECPublicKeyParameters(CURVE.getCurve().createPoint(
                new BigInteger(1, Arrays.copyOf(pub, 32)), new BigInteger(1, Arrays.copyOfRange(pub, 32, 64))),
                new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN())));
        // The hash covers the whole unsigned list, including its F8 header, and r and s are
        // verified against it directly.
        KeccakDigest keccak = new KeccakDigest(256);
        keccak.update(rlp, 0, rlp.length);
        byte[] hash = new byte[32];
        keccak.doFinal(hash, 0);
        assertTrue(verifier.verifySignature(hash, r, s));
        assertEquals(0, (int) call(() -> driver.ECCVerifySign(signed)));

        // With an 8-byte extra argument the signed list still verifies. Flipping a bit at index
        // 10, inside the items, makes verification fail with 5.
        byte[] withExtra = call(() -> driver.ECCSign(rlp, new byte[]{1, 2, 3, 4, 5, 6, 7, 8}));
        assertEquals(0, (int) call(() -> driver.ECCVerifySign(withExtra)));
        withExtra[10] ^= 1;
        assertEquals(5, errorOf(() -> driver.ECCVerifySign(withExtra)));
    }

    @Test
    public void decryptGivesTheDataBack() throws Exception {
        byte[] data = "secret seed words".getBytes();
        byte[] cipher = call(() -> driver.ECCEncrypt(data));
        // The leading bytes of the ciphertext must differ from the plain data.
        assertFalse(Arrays.equals(data, Arrays.copyOf(cipher, data.length)));
        assertArrayEquals(data, call(() -> driver.ECCDecrypt(cipher)));
        byte[] other = call(() -> driver.getciperprikey(data));
        assertArrayEquals(data, call(() -> driver.ECCDecrypt(other)));
        // Plain data passed as a ciphertext fails with 5.
        assertEquals(5, errorOf(() -> driver.ECCDecrypt(data)));
        String hex = ByteUtils.bytesToHex(data, data.length);
        // Every line logged under the APDU tag is searched for the data's hex form.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("APDU")) {
            assertFalse("the data is not logged", item.msg.contains(hex));
        }
    }
}
