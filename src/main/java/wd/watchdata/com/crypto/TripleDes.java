/*
 * Encrypts byte arrays with Triple-DES through the JCE, in ECB or CBC mode with PKCS5 padding.
 * Output is therefore always 1 to 8 bytes longer than the input. Both methods first normalise the
 * key to the 24 bytes DESedeKeySpec expects. All failures are passed to the caller as checked
 * exceptions.
 */
package wd.watchdata.com.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TripleDes {
    public static byte[] encryptEcb(byte[] key, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {

        SecretKeyFactory desedeFactory = null;
        Cipher desedeEncryption = null;
        byte[] keys = new byte[24];
        int keyLen = key.length;



        // Keys shorter than 24 bytes must still hold 16 bytes. Bytes 0..15 are kept and bytes 0..7
        // are repeated as the third part, so a 20-byte SHA-1 key drops its last 4 bytes.
        if (keyLen < 24)
        {
            System.arraycopy(key, 0, keys, 0, 16);
            System.arraycopy(key, 0, keys, 16, 8);
        }
        else
        {
            System.arraycopy(key, 0, keys, 0, 24);
        }

        DESedeKeySpec keySpec = new DESedeKeySpec(keys);
        desedeFactory = SecretKeyFactory.getInstance("desede");
        SecretKey	secKey	= null;
        secKey = desedeFactory.generateSecret(keySpec);

        desedeEncryption = Cipher.getInstance("desede/ECB/PKCS5Padding");
        desedeEncryption.init(Cipher.ENCRYPT_MODE, secKey);

        return desedeEncryption.doFinal(data);

    }

    public static byte[] encryptCbc(byte[] key, byte[] IV, byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        SecretKeyFactory desedeFactory = null;
        Cipher desedeEncryption = null;
        byte[] keys = new byte[24];
        byte[] ivs = new byte[8];
        int keyLen = key.length;



        // Uses the same key stretching as encryptEcb: shorter keys need at least 16 bytes.
        if (keyLen < 24)
        {
            System.arraycopy(key, 0, keys, 0, 16);
            System.arraycopy(key, 0, keys, 16, 8);
        }
        else
        {
            System.arraycopy(key, 0, keys, 0, 24);
        }

        // Both branches take the first 8 bytes, so IV must hold at least 8 bytes and any extra
        // bytes are ignored.
        if (IV.length > 8)
        {
            System.arraycopy(IV, 0, ivs, 0, 8);
        }
        else
        {
            System.arraycopy(IV, 0, ivs, 0, 8);
        }

        DESedeKeySpec keySpec = new DESedeKeySpec(keys);
        desedeFactory = SecretKeyFactory.getInstance("desede");
        SecretKey	secKey	= null;
        secKey = desedeFactory.generateSecret(keySpec);

        desedeEncryption = Cipher.getInstance("desede/CBC/PKCS5Padding");
        desedeEncryption.init(Cipher.ENCRYPT_MODE, secKey,new IvParameterSpec(ivs));

        return desedeEncryption.doFinal(data);


    }

}
