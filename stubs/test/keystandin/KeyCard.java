/*
 * Keeps files, PINs and keys only in the maps of one object, so every new KeyCard starts blank,
 * whereas a smart card keeps them in non-volatile memory across power cycles.
 */
package keystandin;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.KeccakDigest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Stand-in for the card inside the Bluetooth LE security key (a device that can't be had here):
 * answers the driver's APDUs from what it holds (files, PINs, keys), as laid out in
 * shared/key-standin.md. Served crypto does the work: the JDK and BouncyCastle.
 */
public class KeyCard {
    static final int OK = 0x9000;
    private static final ECNamedCurveParameterSpec CURVE = ECNamedCurveTable.getParameterSpec("secp256r1");
    private static final String DEFAULT_PIN = "00000000";

    private final SecureRandom random = new SecureRandom();
    private final byte[] cardSecret = new byte[32];
    public final String serial;

    private final Map<Integer, byte[]> files = new HashMap<>();
    private final Map<Integer, String> pins = new HashMap<>();
    private final Map<Integer, Integer> tries = new HashMap<>();
    private final Map<Integer, KeyPair> rsaKeys = new HashMap<>();
    private final Map<Integer, BigInteger> ecKeys = new HashMap<>();
    private final Map<Integer, BigInteger[]> paillierKeys = new HashMap<>();
    private final Map<Integer, byte[]> groupPublicKeys = new HashMap<>();
    private byte[] groupPrivateKey;
    private byte[] lastGroupSigned;
    private final Map<Integer, ByteArrayOutputStream> chains = new HashMap<>();
    private int selected = -1;

    // per connection
    private byte[] challenge = new byte[16];
    private boolean[] verified = new boolean[3];

    // text signing and envelopes
    private int signKeyId;
    private int signAlgorithm;
    private int signLength;
    private ByteArrayOutputStream signMessage = new ByteArrayOutputStream();
    private byte[] contentKey;
    private byte[] sealIv = new byte[16];
    private byte[] openIv = new byte[16];
    private byte[] homomorphicFirst;
    private byte[] homomorphicSecond;

    public KeyCard() {
        random.nextBytes(cardSecret);
        serial = "WDK" + (100000000 + random.nextInt(900000000));
        reset();
    }

    /** A new key's state: application 4D01, file 0006 of 32 zero bytes, both PINs default, no keys. */
    private void reset() {
        files.clear();
        files.put(0x0006, new byte[32]);
        for (int ref = 1; ref <= 2; ref++) {
            pins.put(ref, DEFAULT_PIN);
            tries.put(ref, 6);
        }
        rsaKeys.clear();
        ecKeys.clear();
        paillierKeys.clear();
        groupPublicKeys.clear();
        groupPrivateKey = null;
        verified = new boolean[3];
    }

    /** The link dropped or a new one came up: the session's state is gone. */
    public void newSession() {
        verified = new boolean[3];
        chains.clear();
        selected = -1;
    }

    /** What the key group-signed last. */
    public synchronized byte[] lastGroupSigned() {
        return lastGroupSigned;
    }

    public String pin(int ref) {
        return pins.get(ref);
    }

    public synchronized byte[] process(byte[] apdu) {
        try {
            return answer(apdu);
        } catch (CardError e) {
            return sw(e.sw);
        } catch (Exception e) {
            // Any exception other than CardError, such as an index out of range on short data,
            // leaves process as IllegalStateException, whereas a card answers every command with a
            // status word.
            throw new IllegalStateException("key stand-in failed on " + hex(apdu), e);
        }
    }

    private byte[] answer(byte[] apdu) throws Exception {
        // A four-byte case 1 command, which ISO/IEC 7816 allows, is refused here with 6700. An
        // extended-length APDU is refused too, since the data must match the one-byte P3 exactly.
        if (apdu.length < 5) {
            throw new CardError(0x6700);
        }
        int cla = apdu[0] & 0xFF, ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        int p3 = apdu[4] & 0xFF;
        if (apdu.length > 5 && apdu.length != 5 + p3) {
            throw new CardError(0x6700);
        }
        byte[] data = Arrays.copyOfRange(apdu, 5, apdu.length);
        int chainKey = (ins << 8) | p1;
        // Only CLA 0x90 counts as a chained part. ISO/IEC 7816-4 marks chaining with bit 0x10 of
        // the class byte, and a chained command with CLA 0x10 falls through to 6D00 here.
        if (cla == 0x90) {
            chains.computeIfAbsent(chainKey, k -> new ByteArrayOutputStream()).write(data);
            return sw(OK);
        }
        ByteArrayOutputStream chain = chains.remove(chainKey);
        if (chain != null) {
            chain.write(data);
            data = chain.toByteArray();
        }
        switch ((cla << 8) | ins) {
            case 0x0012: return ok(randomBytes(16));
            case 0x8019: return ok("WD BLE KEY STAND-IN".getBytes(StandardCharsets.US_ASCII));
            case 0x0084:
                challenge = randomBytes(p3);
                return ok(challenge);
            // External authenticate is answered 9000 whatever its data, whereas under ISO/IEC
            // 7816-4 the card checks the data against its challenge.
            case 0x0082: return sw(OK);
            case 0x00A4: return select(data);
            // A P3 of 0 reads nothing here, while in ISO/IEC 7816-4 a short Le of 00 asks for 256
            // bytes.
            case 0x00B0: return ok(readFile((p1 << 8) | p2, p3));
            case 0x00D6:
                writeFile((p1 << 8) | p2, data);
                return sw(OK);
            case 0x80E0: return createFile((p1 << 8) | p2, ((data[1] & 0xFF) << 8) | (data[2] & 0xFF));
            case 0x0020: return p1 == 0x80 ? pinState() : verifyPin(p2, data);
            case 0x8424: return changePin(data);
            case 0x80E5:
                need(1);
                reset();
                return sw(OK);
            case 0x807C: return ok(serial.getBytes(StandardCharsets.US_ASCII));
            case 0x80CE: return generateRsa(p1, p2);
            case 0x80C2: return ok(rsaPrivate(p2, data));
            case 0x80AE: return generateEc(p2);
            case 0x8074: return ecVerify(p2 - 1, data);
            case 0x8034: return ok(ecEncrypt(ecPublic(p2 - 1), data));
            case 0x8032: return ok(ecDecrypt(p2 - 1, data));
            case 0x802A: return textSigning(data);
            case 0x80D7: return seal(p1, p2, data);
            case 0x80D8: return open(p1, p2, data);
            case 0x80DE: return sw(OK);
            case 0x80F5:
                groupPublicKeys.put(p2, data);
                return sw(OK);
            case 0x80F6:
                groupPrivateKey = data;
                return sw(OK);
            case 0x80F2: return ok(groupSign(data));
            case 0x80F4: return groupVerify(data);
            case 0x8021: return generatePaillier(p2);
            case 0x8022: return ok(paillierEncrypt(p2 - 1, new BigInteger(1, data)));
            case 0x8023: return ok(paillierDecrypt(p2, data));
            case 0x802F: return homomorphicAdd(p1, p2, data);
            default: throw new CardError(0x6D00);
        }
    }

    // ---- files ----

    private byte[] select(byte[] data) throws CardError {
        int id = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        if (id != 0x4D01 && !files.containsKey(id)) {
            throw new CardError(0x6A82);
        }
        selected = id == 0x4D01 ? -1 : id;
        return sw(OK);
    }

    private byte[] selectedFile() throws CardError {
        byte[] file = files.get(selected);
        if (file == null) {
            throw new CardError(0x6A82);
        }
        return file;
    }

    private byte[] readFile(int offset, int length) throws CardError {
        byte[] file = selectedFile();
        if (offset + length > file.length) {
            throw new CardError(0x6B00);
        }
        return Arrays.copyOfRange(file, offset, offset + length);
    }

    private void writeFile(int offset, byte[] data) throws CardError {
        byte[] file = selectedFile();
        if (offset + data.length > file.length) {
            throw new CardError(0x6B00);
        }
        System.arraycopy(data, 0, file, offset, data.length);
    }

    private byte[] createFile(int id, int size) throws CardError {
        if (files.containsKey(id)) {
            throw new CardError(0x6A89);
        }
        files.put(id, new byte[size]);
        selected = id;
        return sw(OK);
    }

    // ---- PINs ----

    /** First 16 bytes of SHA-256 of the PIN, except the default PIN: its ASCII bytes and 0xFF. */
    static byte[] pinKey(String pin) throws Exception {
        byte[] key = new byte[16];
        if (DEFAULT_PIN.equals(pin)) {
            Arrays.fill(key, (byte) 0xFF);
            System.arraycopy(pin.getBytes(StandardCharsets.US_ASCII), 0, key, 0, 8);
            return key;
        }
        return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(pin.getBytes(StandardCharsets.US_ASCII)), 16);
    }

    private byte[] pinState() {
        return ok(new byte[]{(byte) (int) tries.get(2), (byte) (DEFAULT_PIN.equals(pins.get(2)) ? 0 : 1)});
    }

    private byte[] verifyPin(int ref, byte[] data) throws Exception {
        if (!pins.containsKey(ref)) {
            throw new CardError(0x6A88);
        }
        boolean match = Arrays.equals(sm4(true, pinKey(pins.get(ref)), challenge), data);
        return pinResult(ref, match);
    }

    private byte[] pinResult(int ref, boolean match) {
        int left = tries.get(ref);
        if (left == 0) {
            return sw(0x6983);
        }
        if (match) {
            tries.put(ref, 6);
            verified[ref] = true;
            return sw(OK);
        }
        tries.put(ref, left - 1);
        verified[ref] = false;
        return sw(0x63C0 | (left - 1));
    }

    private byte[] changePin(byte[] data) throws Exception {
        byte[] key = pinKey(pins.get(2));
        byte[] macInput = new byte[37];
        System.arraycopy(new byte[]{(byte) 0x84, 0x24, 0x00, 0x02, 0x24}, 0, macInput, 0, 5);
        System.arraycopy(data, 0, macInput, 5, 32);
        byte[] mac = Arrays.copyOf(cbcMac(key, challenge, macInput), 4);
        if (!Arrays.equals(mac, Arrays.copyOfRange(data, 32, 36))) {
            return pinResult(2, false);
        }
        byte[] plain = sm4(false, key, Arrays.copyOf(data, 32));
        int length = plain[0] & 0xFF;
        if (!Arrays.equals(Arrays.copyOfRange(plain, 1, 17), challenge) || length < 16 || length > 31) {
            return pinResult(2, false);
        }
        byte[] result = pinResult(2, true);
        if (result.length == 2 && result[0] == (byte) 0x90) {
            pins.put(2, new String(plain, 17, length - 16, StandardCharsets.US_ASCII));
        }
        return result;
    }

    private void need(int ref) throws CardError {
        if (!verified[ref]) {
            throw new CardError(0x6982);
        }
    }

    // ---- RSA ----

    private byte[] generateRsa(int p1, int id) throws Exception {
        need(2);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(p1 == 0 ? 1024 : 2048, random);
        KeyPair pair = generator.generateKeyPair();
        rsaKeys.put(id, pair);
        byte[] modulus = unsigned(((RSAPublicKey) pair.getPublic()).getModulus(), p1 == 0 ? 128 : 256);
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        block.write(modulus.length >> 8);
        block.write(modulus.length);
        block.write(modulus);
        block.write(new byte[]{0x00, 0x03, 0x01, 0x00, 0x01});
        files.put(id + 1, block.toByteArray());
        return sw(OK);
    }

    /** The key held under id; 6A88 when there is none. */
    private static <T> T held(Map<Integer, T> keys, int id) throws CardError {
        T key = keys.get(id);
        if (key == null) {
            throw new CardError(0x6A88);
        }
        return key;
    }

    private KeyPair rsaKey(int id) throws CardError {
        return held(rsaKeys, id);
    }

    private byte[] rsaPrivate(int id, byte[] block) throws Exception {
        need(2);
        RSAPrivateKey key = (RSAPrivateKey) rsaKey(id).getPrivate();
        int size = (key.getModulus().bitLength() + 7) / 8;
        if (block.length != size) {
            throw new CardError(0x6700);
        }
        return unsigned(new BigInteger(1, block).modPow(key.getPrivateExponent(), key.getModulus()), size);
    }

    // ---- EC (secp256r1) ----

    private byte[] generateEc(int id) throws CardError {
        need(2);
        BigInteger d = randomScalar();
        ecKeys.put(id, d);
        ECPoint q = CURVE.getG().multiply(d).normalize();
        byte[] block = new byte[68];
        block[1] = 0x20;
        System.arraycopy(unsigned(q.getAffineXCoord().toBigInteger(), 32), 0, block, 2, 32);
        block[35] = 0x20;
        System.arraycopy(unsigned(q.getAffineYCoord().toBigInteger(), 32), 0, block, 36, 32);
        files.put(id + 1, block);
        return sw(OK);
    }

    private BigInteger ecPrivate(int id) throws CardError {
        return held(ecKeys, id);
    }

    private BigInteger randomScalar() {
        return new BigInteger(256, random).mod(CURVE.getN().subtract(BigInteger.ONE)).add(BigInteger.ONE);
    }

    /** The curve point X, Y at offset; sw when it is none. */
    private static ECPoint point(byte[] data, int offset, int sw) throws CardError {
        try {
            ECPoint p = CURVE.getCurve().createPoint(new BigInteger(1, Arrays.copyOfRange(data, offset, offset + 32)),
                    new BigInteger(1, Arrays.copyOfRange(data, offset + 32, offset + 64)));
            if (p.isValid()) {
                return p;
            }
        } catch (IllegalArgumentException e) {
            // not a point
        }
        throw new CardError(sw);
    }

    private ECPoint ecPublic(int id) throws CardError {
        return CURVE.getG().multiply(ecPrivate(id)).normalize();
    }

    /** ECDSA over a hash: v (27 + parity of R's y), r, s. */
    private byte[] ecSign(int id, byte[] hash) throws CardError {
        BigInteger n = CURVE.getN(), d = ecPrivate(id), e = new BigInteger(1, hash);
        while (true) {
            BigInteger k = new BigInteger(256, random).mod(n);
            if (k.signum() == 0) {
                continue;
            }
            ECPoint r = CURVE.getG().multiply(k).normalize();
            BigInteger rx = r.getAffineXCoord().toBigInteger().mod(n);
            BigInteger s = k.modInverse(n).multiply(e.add(rx.multiply(d))).mod(n);
            if (rx.signum() != 0 && s.signum() != 0) {
                byte[] out = new byte[65];
                out[0] = (byte) (27 + (r.getAffineYCoord().toBigInteger().testBit(0) ? 1 : 0));
                System.arraycopy(unsigned(rx, 32), 0, out, 1, 32);
                System.arraycopy(unsigned(s, 32), 0, out, 33, 32);
                return out;
            }
        }
    }

    private byte[] ecVerify(int id, byte[] data) throws CardError {
        if (data.length != 0x62 || data[0] != 0x20 || data[33] != 0x40) {
            throw new CardError(0x6A80);
        }
        BigInteger n = CURVE.getN();
        BigInteger e = new BigInteger(1, Arrays.copyOfRange(data, 1, 33));
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(data, 34, 66));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(data, 66, 98));
        if (r.signum() == 0 || s.signum() == 0 || r.compareTo(n) >= 0 || s.compareTo(n) >= 0) {
            throw new CardError(0x6988);
        }
        BigInteger w = s.modInverse(n);
        ECPoint x = CURVE.getG().multiply(e.multiply(w).mod(n)).add(ecPublic(id).multiply(r.multiply(w).mod(n))).normalize();
        if (x.isInfinity() || !x.getAffineXCoord().toBigInteger().mod(n).equals(r)) {
            throw new CardError(0x6988);
        }
        return sw(OK);
    }

    /** Ephemeral X and Y, the data under a key stream from the shared point, a 16-byte tag. */
    private byte[] ecEncrypt(ECPoint q, byte[] data) throws Exception {
        if (data.length > 255 - 80) {
            throw new CardError(0x6700);
        }
        BigInteger k = randomScalar();
        ECPoint ephemeral = CURVE.getG().multiply(k).normalize();
        byte[] shared = unsigned(q.multiply(k).normalize().getAffineXCoord().toBigInteger(), 32);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(unsigned(ephemeral.getAffineXCoord().toBigInteger(), 32));
        out.write(unsigned(ephemeral.getAffineYCoord().toBigInteger(), 32));
        out.write(xor(data, keyStream(shared, data.length)));
        out.write(Arrays.copyOf(hmac(shared, out.toByteArray()), 16));
        return out.toByteArray();
    }

    private byte[] ecDecrypt(int id, byte[] cipher) throws Exception {
        need(2);
        BigInteger d = ecPrivate(id);
        if (cipher.length < 80) {
            throw new CardError(0x6988);
        }
        ECPoint ephemeral = point(cipher, 0, 0x6988);
        byte[] shared = unsigned(ephemeral.multiply(d).normalize().getAffineXCoord().toBigInteger(), 32);
        int end = cipher.length - 16;
        byte[] tag = Arrays.copyOf(hmac(shared, Arrays.copyOf(cipher, end)), 16);
        if (!MessageDigest.isEqual(tag, Arrays.copyOfRange(cipher, end, cipher.length))) {
            throw new CardError(0x6988);
        }
        return xor(Arrays.copyOfRange(cipher, 64, end), keyStream(shared, end - 64));
    }

    // ---- text signing (80 2A 9E EE) ----

    private byte[] textSigning(byte[] data) throws Exception {
        switch (data[0]) {
            case 0x06:
                signKeyId = data[2] & 0xFF;
                signAlgorithm = data[3] & 0xFF;
                signLength = new BigInteger(1, Arrays.copyOfRange(data, 8, 12)).intValue();
                signMessage = new ByteArrayOutputStream();
                return sw(OK);
            case 0x08:
                signMessage.write(data, 4, (data[1] & 0xFF) - 2);
                return sw(OK);
            case 0x0B:
                return sw(OK);
            case 0x09:
                return ok(signText());
            default:
                throw new CardError(0x6A80);
        }
    }

    private byte[] signText() throws Exception {
        byte[] message = signMessage.toByteArray();
        if (message.length != signLength) {
            throw new CardError(0x6985);
        }
        need(2);
        switch (signAlgorithm) {
            case 14: return ecSign(signKeyId, digest(new KeccakDigest(256), message));
            case 7: return Arrays.copyOfRange(ecSign(signKeyId, digest(new SM3Digest(), message)), 1, 65);
            case 1: case 4: return rsaSign("SHA256withRSA", message);
            case 2: case 5: return rsaSign("SHA1withRSA", message);
            default: throw new CardError(0x6A80);
        }
    }

    private byte[] rsaSign(String algorithm, byte[] message) throws Exception {
        Signature signature = Signature.getInstance(algorithm);
        signature.initSign(rsaKey(signKeyId).getPrivate());
        signature.update(message);
        return signature.sign();
    }

    // ---- envelopes (80 D7 seal, 80 D8 open) ----

    private byte[] seal(int p1, int p2, byte[] data) throws Exception {
        switch (p1) {
            case 1: {
                contentKey = randomBytes(16);
                byte[] iv = randomBytes(16);
                byte[] wrapped = aes(Cipher.ENCRYPT_MODE, Arrays.copyOf(cardSecret, 16), iv, contentKey);
                byte[] head = concat(iv, wrapped);
                return ok(concat(head, hmac(cardSecret, head)));
            }
            case 2: {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int i = 0; i + 64 <= data.length; i += 64) {
                    out.write(wrapFor(data, i));
                }
                return ok(out.toByteArray());
            }
            case 3:
                return ok(contentCipher(Cipher.ENCRYPT_MODE, p2, data));
            case 4:
                return ok(keyValue());
            default:
                throw new CardError(0x6A86);
        }
    }

    private byte[] open(int p1, int p2, byte[] data) throws Exception {
        switch (p1) {
            case 1: {
                need(2);
                byte[] head = Arrays.copyOf(data, 32);
                if (data.length != 64 || !MessageDigest.isEqual(hmac(cardSecret, head), Arrays.copyOfRange(data, 32, 64))) {
                    throw new CardError(0x6988);
                }
                contentKey = aes(Cipher.DECRYPT_MODE, Arrays.copyOf(cardSecret, 16), Arrays.copyOf(head, 16),
                        Arrays.copyOfRange(head, 16, 32));
                return sw(OK);
            }
            case 2:
                return sw(OK);
            case 3:
                return ok(contentCipher(Cipher.DECRYPT_MODE, p2, data));
            case 4:
                return ok(keyValue());
            default:
                throw new CardError(0x6A86);
        }
    }

    /** The content key for one receiver: an ephemeral X, the key under the shared secret, a check. */
    private byte[] wrapFor(byte[] keys, int offset) throws Exception {
        ECPoint receiver = point(keys, offset, 0x6A80);
        BigInteger k = randomScalar();
        byte[] secret = MessageDigest.getInstance("SHA-256")
                .digest(unsigned(receiver.multiply(k).normalize().getAffineXCoord().toBigInteger(), 32));
        byte[] ephemeralX = unsigned(CURVE.getG().multiply(k).normalize().getAffineXCoord().toBigInteger(), 32);
        return concat(ephemeralX, concat(xor(contentKey, Arrays.copyOf(secret, 16)), Arrays.copyOfRange(secret, 16, 32)));
    }

    /** CBC under the content key; P2 0 starts a message, P2 1 goes on from the last block. */
    private byte[] contentCipher(int mode, int p2, byte[] data) throws Exception {
        if (contentKey == null) {
            throw new CardError(0x6985);
        }
        if (data.length % 16 != 0) {
            throw new CardError(0x6700);
        }
        boolean encrypt = mode == Cipher.ENCRYPT_MODE;
        byte[] iv = p2 == 0 ? new byte[16] : (encrypt ? sealIv : openIv);
        byte[] out = aes(mode, contentKey, iv, data);
        byte[] last = Arrays.copyOfRange(encrypt ? out : data, data.length - 16, data.length);
        if (encrypt) {
            sealIv = last;
        } else {
            openIv = last;
        }
        return out;
    }

    private byte[] keyValue() throws Exception {
        if (contentKey == null) {
            throw new CardError(0x6985);
        }
        return keyStream(contentKey, 0xDC);
    }

    // ---- group signature ----

    private byte[] groupSign(byte[] data) throws Exception {
        need(2);
        if (groupPrivateKey == null) {
            throw new CardError(0x6A88);
        }
        lastGroupSigned = data;
        // The group signature here is a 32-byte HMAC-SHA256 of the data under the imported private
        // key bytes. Only a holder of that key can check it, unlike a group signature scheme,
        // whose signatures are checked with the group public key.
        return hmac(groupPrivateKey, data);
    }

    private byte[] groupVerify(byte[] data) throws Exception {
        if (groupPrivateKey == null) {
            throw new CardError(0x6A88);
        }
        if (data.length < 34 || data[0] != 0x20 || data[33] != (byte) 0xC0) {
            throw new CardError(0x6A80);
        }
        // Verification recomputes that HMAC with the private key, and the public keys stored under
        // 80 F5 are never read.
        byte[] expected = hmac(groupPrivateKey, Arrays.copyOfRange(data, 34, data.length));
        return MessageDigest.isEqual(expected, Arrays.copyOfRange(data, 1, 33)) ? sw(OK) : sw(0x6988);
    }

    // ---- Paillier: n of 1024 bits, g = n + 1 ----

    private byte[] generatePaillier(int id) throws CardError {
        need(2);
        BigInteger p, q, n;
        do {
            p = BigInteger.probablePrime(512, random);
            q = BigInteger.probablePrime(512, random);
            n = p.multiply(q);
        } while (p.equals(q) || n.bitLength() != 1024);
        BigInteger lambda = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE))
                .divide(p.subtract(BigInteger.ONE).gcd(q.subtract(BigInteger.ONE)));
        paillierKeys.put(id, new BigInteger[]{n, lambda, lambda.modInverse(n)});
        byte[] block = new byte[260];
        block[1] = (byte) 0x80;
        System.arraycopy(unsigned(n, 128), 0, block, 2, 128);
        block[131] = (byte) 0x80;
        System.arraycopy(unsigned(n.add(BigInteger.ONE), 128), 0, block, 132, 128);
        files.put(id + 1, block);
        return sw(OK);
    }

    private BigInteger[] paillier(int id) throws CardError {
        return held(paillierKeys, id);
    }

    private byte[] paillierEncrypt(int id, BigInteger m) throws CardError {
        BigInteger n = paillier(id)[0], n2 = n.multiply(n);
        if (m.compareTo(n) >= 0) {
            throw new CardError(0x6A80);
        }
        BigInteger r;
        do {
            r = new BigInteger(1024, random).mod(n);
        } while (r.signum() == 0 || !r.gcd(n).equals(BigInteger.ONE));
        BigInteger c = n.add(BigInteger.ONE).modPow(m, n2).multiply(r.modPow(n, n2)).mod(n2);
        return unsigned(c, 256);
    }

    private byte[] paillierDecrypt(int id, byte[] cipher) throws CardError {
        need(2);
        BigInteger[] key = paillier(id);
        BigInteger n = key[0];
        BigInteger u = new BigInteger(1, cipher).modPow(key[1], n.multiply(n));
        BigInteger m = u.subtract(BigInteger.ONE).divide(n).multiply(key[2]).mod(n);
        return m.signum() == 0 ? new byte[]{0} : unsigned(m, (m.bitLength() + 7) / 8);
    }

    private byte[] homomorphicAdd(int p1, int p2, byte[] data) throws CardError {
        if (p1 == 0) {
            homomorphicFirst = data;
            return sw(OK);
        }
        if (p1 == 1) {
            homomorphicSecond = data;
            return sw(OK);
        }
        BigInteger n = paillier(p2 - 1)[0], n2 = n.multiply(n);
        if (homomorphicFirst == null || homomorphicSecond == null) {
            throw new CardError(0x6985);
        }
        BigInteger sum = new BigInteger(1, homomorphicFirst).multiply(new BigInteger(1, homomorphicSecond)).mod(n2);
        return ok(unsigned(sum, 256));
    }

    // ---- helpers ----

    static byte[] sm4(boolean encrypt, byte[] key, byte[] data) {
        SM4Engine engine = new SM4Engine();
        engine.init(encrypt, new KeyParameter(key));
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += 16) {
            engine.processBlock(data, i, out, i);
        }
        return out;
    }

    /** SM4 CBC-MAC with ISO/IEC 9797-1 padding 2: the last block. */
    static byte[] cbcMac(byte[] key, byte[] iv, byte[] data) {
        byte[] padded = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
        padded[data.length] = (byte) 0x80;
        byte[] block = iv.clone();
        for (int i = 0; i < padded.length; i += 16) {
            block = sm4(true, key, xor(block, Arrays.copyOfRange(padded, i, i + 16)));
        }
        return block;
    }

    private static byte[] digest(Digest digest, byte[] data) {
        digest.update(data, 0, data.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /** SHA-256 of seed and a counter, block after block. */
    private static byte[] keyStream(byte[] seed, int length) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int counter = 0; out.size() < length; counter++) {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(seed);
            sha.update((byte) counter);
            out.write(sha.digest());
        }
        return Arrays.copyOf(out.toByteArray(), length);
    }

    static byte[] xor(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** Big endian, left-padded with zeros to size bytes. */
    static byte[] unsigned(BigInteger value, int size) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[size];
        int copy = Math.min(raw.length, size);
        System.arraycopy(raw, raw.length - copy, out, size - copy, copy);
        return out;
    }

    private byte[] randomBytes(int length) {
        byte[] out = new byte[length];
        random.nextBytes(out);
        return out;
    }

    private static byte[] ok(byte[] data) {
        byte[] out = Arrays.copyOf(data, data.length + 2);
        out[data.length] = (byte) 0x90;
        return out;
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte b : data) {
            out.append(String.format("%02X", b));
        }
        return out.toString();
    }

    private static final class CardError extends Exception {
        final int sw;

        CardError(int sw) {
            this.sw = sw;
        }
    }
}
