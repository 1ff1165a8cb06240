/*
 * Checks that CardCommands.sendSignedText gives signatures that standard JDK verifiers accept over
 * the exact text. RSA is checked for key types 4 and 5 with a 2048-bit key, and EC for a signature
 * over SM3 of Z and the text. Each test has the card generate a key, reads its public part back,
 * rebuilds it as a JDK PublicKey and verifies with it. The PIN is verified and commands fetched
 * before each test.
 */
package cn.com.WD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import wd.watchdata.com.api.CardCommands;
import wd.watchdata.com.api.CardSession;
import wd.watchdata.com.api.SdkState;
import wd.watchdata.com.api.WDKeyManager;

/** SDK text signing, RSA and SM2 paths. */
public class TextSigningTest extends KeyTestSupport {
    private static final String TEXT = "Please sign: transfer 500.00 to 6222 0000 1111";
    CardCommands commands;

    @Before
    public void pinVerified() throws Exception {
        call(() -> driver.VerifyPin("00000000"));
        commands = CardCommands.getInstance(WDKeyManager.getInstance(activity));
    }

    @Test
    public void rsaSignatureVerifiesOverTheText() throws Exception {
        call(driver::RSAGenKey);
        // The public key block starts with a two-byte length, so bytes 2 to 257 are the 256-byte
        // modulus; the exponent is taken as 65537 instead of being read from the block.
        byte[] block = call(driver::RSAGetPubKey);
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, Arrays.copyOfRange(block, 2, 258)), BigInteger.valueOf(65537)));
        SdkState.totalCount = 0x11;
        int[] sw = new int[2];
        String[] hashes = {"SHA1withRSA", "SHA256withRSA"};
        // Key type 4 is checked with SHA1withRSA and type 5 with SHA256withRSA, in the order of
        // hashes. sw[0] is 0 on success.
        for (int keyType = 4; keyType <= 5; keyType++) {
            final byte type = (byte) keyType;
            byte[] signature = call(() -> commands.sendSignedText(2048, type, TEXT, TEXT.length(), sw));
            assertEquals(0, sw[0]);
            Signature jdk = Signature.getInstance(hashes[keyType - 4]);
            jdk.initVerify(key);
            jdk.update(TEXT.getBytes());
            assertTrue(hashes[keyType - 4], jdk.verify(signature));
        }
        // Key type 2 names no RSA hash here, so the call gives null and sets sw[0] to 1.
        assertNull(call(() -> commands.sendSignedText(2048, (byte) 2, TEXT, TEXT.length(), sw)));
        assertEquals(1, sw[0]);
    }

    @Test
    public void sm2SignatureVerifiesOverZAndTheText() throws Exception {
        call(driver::ECCGenKey);
        int[] sw = new int[2];
        WDKeyManager manager = WDKeyManager.getInstance(activity);
        SdkState.cachedData = call(() -> CardSession.getInstance(manager).readKeyBlock(0x1E, 256, sw));
        SdkState.totalCount = 0x1D;
        byte[] signature = call(() -> commands.sendSignedText(256, (byte) 5, TEXT, TEXT.length(), sw));
        assertEquals(0, sw[0]);
        assertEquals(64, signature.length);

        // The block read back into SdkState.cachedData holds X at bytes 2 to 33 and Y at bytes 36
        // to 67.
        byte[] x = Arrays.copyOfRange(SdkState.cachedData, 2, 34);
        byte[] y = Arrays.copyOfRange(SdkState.cachedData, 36, 68);
        // The hash the card signs is SM3 over Z and then the text, where Z comes from computeZa
        // with X, Y and the 16-byte ID 1234567812345678. TEXT is ASCII, so its length in chars
        // equals its length in bytes.
        byte[] z = manager.computeZa(x, 32, y, 32, "1234567812345678".getBytes(), 16);
        SM3Digest sm3 = new SM3Digest();
        sm3.update(z, 0, 32);
        sm3.update(TEXT.getBytes(), 0, TEXT.length());
        byte[] hash = new byte[32];
        sm3.doFinal(hash, 0);

        ECNamedCurveParameterSpec curve = ECNamedCurveTable.getParameterSpec("secp256r1");
        // The BouncyCastle curve is wrapped in ECNamedCurveSpec to get a java.security
        // ECParameterSpec that the JDK key factory accepts.
        java.security.spec.ECParameterSpec params = new org.bouncycastle.jce.spec.ECNamedCurveSpec(
                "secp256r1", curve.getCurve(), curve.getG(), curve.getN());
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
                new ECPoint(new BigInteger(1, x), new BigInteger(1, y)), params));
        // NONEwithECDSA takes the 32-byte hash as it is, so this checks the ECDSA equation over
        // SM3(Z || text). The 64-byte signature is r then s, and it is turned into DER first.
        Signature jdk = Signature.getInstance("NONEwithECDSA");
        jdk.initVerify(key);
        jdk.update(hash);
        assertTrue(jdk.verify(der(Arrays.copyOf(signature, 32), Arrays.copyOfRange(signature, 32, 64))));
    }

    /**
     * Builds a DER SEQUENCE of two INTEGERs. toByteArray keeps a leading zero when the top bit is
     * set, which DER needs for a positive integer, so r or s may take 33 bytes. The most is then 4
     * + 33 + 33 = 70 content bytes, below 128, so one-byte lengths are enough.
     */
    private static byte[] der(byte[] r, byte[] s) {
        byte[] ri = new BigInteger(1, r).toByteArray();
        byte[] si = new BigInteger(1, s).toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x30);
        out.write(4 + ri.length + si.length);
        out.write(2);
        out.write(ri.length);
        out.write(ri, 0, ri.length);
        out.write(2);
        out.write(si.length);
        out.write(si, 0, si.length);
        return out.toByteArray();
    }
}
