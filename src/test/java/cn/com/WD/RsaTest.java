/*
 * Before each test it verifies the default PIN, generates an RSA key and imports a 300-byte
 * certificate. Results are checked with the JDK: the public block, certificate export after DER or
 * PEM import, and the raw private operation through CardCommands.transferRsaBlock. The tests also
 * check that the RSA key survives ECC key generation and a new session, and that signatures verify
 * with three hash choices.
 */
package cn.com.WD;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Before;
import org.junit.Test;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import wd.watchdata.com.api.CardCommands;
import wd.watchdata.com.api.WDKeyManager;

/** RSA key, certificate, encrypt, sign and verify. */
public class RsaTest extends KeyTestSupport {
    /**
     * A 300-byte pattern starting with 30 82, the DER header of a SEQUENCE with a two-byte length.
     */
    static final byte[] CERT = new byte[300];

    static {
        for (int i = 0; i < CERT.length; i++) {
            CERT[i] = (byte) (i * 7 + 3);
        }
        CERT[0] = 0x30;
        CERT[1] = (byte) 0x82;
    }

    @Before
    public void keyWithCertificate() throws Exception {
        call(() -> driver.VerifyPin("00000000"));
        assertEquals(0, (int) call(driver::RSAGenKey));
        assertEquals(0, (int) call(() -> driver.ImportRSACert(CERT)));
    }

    PublicKey publicKey() throws Exception {
        byte[] block = call(driver::RSAGetPubKey);
        // The block is 2 bytes, then the 256-byte modulus at 2..257, then 00 03 and the exponent
        // bytes 01 00 01, which is 65537.
        BigInteger modulus = new BigInteger(1, Arrays.copyOfRange(block, 2, 258));
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, BigInteger.valueOf(65537)));
    }

    boolean jdkVerifies(String algorithm, byte[] data, byte[] signature) throws Exception {
        Signature jdk = Signature.getInstance(algorithm);
        jdk.initVerify(publicKey());
        jdk.update(data);
        return jdk.verify(signature);
    }

    @Test
    public void genKeyGivesANewPublicBlock() throws Exception {
        byte[] first = call(driver::RSAGetPubKey);
        assertEquals(0, (int) call(driver::RSAGenKey));
        byte[] second = call(driver::RSAGetPubKey);
        assertEquals(2 + 256 + 5, second.length);
        assertArrayEquals(new byte[]{0, 3, 1, 0, 1}, Arrays.copyOfRange(second, 258, 263));
        // The top bit of the first modulus byte is set, so the modulus is a full 2048 bits.
        assertTrue((second[2] & 0x80) != 0);
        assertFalse(Arrays.equals(first, second));
        call(driver::CloseDevice);
        assertEquals(0, (int) call(() -> driver.OpenDevice(FILTER, 15000)));
        // After reopening, the PIN is no longer verified, so RSAGenKey fails with 5.
        assertEquals("PIN not verified", 5, errorOf(driver::RSAGenKey));
    }

    @Test
    public void exportGivesTheImportedCertificateFromDerOrPem() throws Exception {
        assertArrayEquals(CERT, call(driver::ExPortRSACert));
        byte[] other = CERT.clone();
        other[100] ^= 0x55;
        // The PEM text has no line breaks, even around its markers, and import must still accept
        // it.
        String pem = "-----BEGIN CERTIFICATE-----" + Base64.encodeToString(other, Base64.NO_WRAP)
                + "-----END CERTIFICATE-----";
        assertEquals(0, (int) call(() -> driver.ImportRSACert(pem.getBytes())));
        assertArrayEquals(other, call(driver::ExPortRSACert));
    }

    @Test
    public void encryptionIsUndoneByTheKeysPrivateOperation() throws Exception {
        byte[] data = "pay 100 to account 42".getBytes();
        byte[] cipher = call(() -> driver.RSAEncrypt(data));
        assertEquals(256, cipher.length);
        CardCommands commands = CardCommands.getInstance(WDKeyManager.getInstance(activity));
        int[] sw = new int[2];
        // The key's private operation on the ciphertext gives the padded block: 00 02, nonzero
        // padding, a 00 separator, then the data at the end.
        byte[] block = call(() -> commands.transferRsaBlock(0x11, 0x0800, cipher, sw));
        assertEquals(0, block[0]);
        assertEquals(2, block[1]);
        assertArrayEquals(data, Arrays.copyOfRange(block, 256 - data.length, 256));
        assertEquals(0, block[256 - data.length - 1]);
    }

    @Test
    public void privateResultStartingWith0x61IsNotTakenForMoreData() throws Exception {
        byte[] block = new byte[256];
        Arrays.fill(block, (byte) 0x35);
        block[0] = 0x61;
        Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
        rsa.init(Cipher.ENCRYPT_MODE, publicKey());
        // Raw encryption with the public key means the private operation must return exactly this
        // block. Its leading 0x61 equals the ISO 7816 more-data status byte, and the result must
        // still come back unchanged.
        byte[] cipher = rsa.doFinal(block);
        CardCommands commands = CardCommands.getInstance(WDKeyManager.getInstance(activity));
        assertArrayEquals(block, call(() -> commands.transferRsaBlock(0x11, 0x0800, cipher, new int[2])));
    }

    @Test
    public void rsaKeyStillSignsInTheNextSessionAfterEccGenKey() throws Exception {
        // A new ECC key, then a new session with the PIN verified again, must leave the RSA key
        // able to produce a signature the JDK accepts.
        assertEquals(0, (int) call(driver::ECCGenKey));
        call(driver::CloseDevice);
        assertEquals(0, (int) call(() -> driver.OpenDevice(FILTER, 15000)));
        call(() -> driver.VerifyPin("00000000"));
        byte[] data = "standing order 12".getBytes();
        assertTrue(jdkVerifies("SHA256withRSA", data, call(() -> driver.RSASign(3, data))));
    }

    @Test
    public void signaturesVerifyForEachHash() throws Exception {
        byte[] data = "transfer order 7".getBytes();
        String[] names = {"MD5withRSA", "SHA1withRSA", "SHA256withRSA"};
        // Algorithm ids 1, 2 and 3 are checked against MD5, SHA-1 and SHA-256, in that order.
        for (int alg = 1; alg <= 3; alg++) {
            // The lambdas need an effectively final copy of the loop counter.
            final int id = alg;
            byte[] signature = call(() -> driver.RSASign(id, data));
            assertTrue(names[alg - 1], jdkVerifies(names[alg - 1], data, signature));
            assertEquals(0, (int) call(() -> driver.RSAVerifySign(id, data, signature)));
            // A valid signature over different data fails with code 2.
            assertEquals(2, errorOf(() -> driver.RSAVerifySign(id, "other".getBytes(), signature)));
        }
    }
}
