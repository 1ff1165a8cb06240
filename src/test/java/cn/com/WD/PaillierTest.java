/*
 * Generates a Paillier key after PIN verification and checks it with BigInteger arithmetic. The
 * public block layout is checked, decryption must undo encryption, and HomAdd_PAI must multiply
 * ciphertexts mod n² so that decrypting the product gives the sum.
 */
package cn.com.WD;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.math.BigInteger;
import java.util.Arrays;

/** Homomorphic (Paillier) encryption. */
public class PaillierTest extends KeyTestSupport {

    @Test
    public void decryptionUndoesEncryptionAndAdditionAdds() throws Exception {
        call(() -> driver.VerifyPin("00000000"));
        assertEquals(0, (int) call(() -> driver.GenKey_PAI(0)));
        byte[] block = call(driver::GetPubKey_PAI);
        assertEquals(260, block.length);
        // The 260-byte block is a 2-byte prefix, the 128-byte n, another 2-byte prefix, then 128
        // bytes equal to n + 1.
        BigInteger n = new BigInteger(1, Arrays.copyOfRange(block, 2, 130));
        assertEquals(n.add(BigInteger.ONE), new BigInteger(1, Arrays.copyOfRange(block, 132, 260)));

        byte[] a = BigInteger.valueOf(123456789).toByteArray();
        byte[] b = BigInteger.valueOf(987654).toByteArray();
        byte[] ea = call(() -> driver.Encryption_PAI(a, a.length));
        byte[] eb = call(() -> driver.Encryption_PAI(b, b.length));
        // A 256-byte ciphertext matches values mod n² for a 128-byte n.
        assertEquals(256, ea.length);
        // Decryption returns the same 4 bytes that BigInteger.toByteArray gave for 123456789.
        assertArrayEquals(a, call(() -> driver.Decryption_PAI(ea, ea.length)));

        byte[] sum = call(() -> driver.HomAdd_PAI(ea, ea.length, eb, eb.length));
        assertEquals(new BigInteger(1, ea).multiply(new BigInteger(1, eb)).mod(n.multiply(n)), new BigInteger(1, sum));
        // 123456789 + 987654 = 124444443.
        assertEquals(BigInteger.valueOf(123456789 + 987654), new BigInteger(1, call(() -> driver.Decryption_PAI(sum, sum.length))));
    }
}
