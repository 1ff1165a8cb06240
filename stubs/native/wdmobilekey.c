/*
 * Stand-in for the key SDK's native library WDMobileKeySDKLib (the natives of
 * cn.com.ValdaRia.WDMobileKeyAPI), which can't be had here. A small working replacement on
 * OpenSSL's libcrypto: SM4, SM3, SHA-256 and a short Keccak-256 of its own (OpenSSL 3.0 has none).
 * Callers pass the key first, whatever the Java parameter names say.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>

static jbyteArray to_java(JNIEnv *env, const unsigned char *buf, int len) {
    jbyteArray out = (*env)->NewByteArray(env, len);
    if (out != NULL) {
        (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) buf);
    }
    return out;
}

/* Copies the first len bytes of a Java array (fewer if it is shorter); NULL for a null array. */
static unsigned char *from_java(JNIEnv *env, jbyteArray arr, int *len) {
    if (arr == NULL) {
        *len = 0;
        return NULL;
    }
    int have = (*env)->GetArrayLength(env, arr);
    if (*len < 0 || *len > have) {
        *len = have;
    }
    unsigned char *buf = malloc(*len > 0 ? *len : 1);
    (*env)->GetByteArrayRegion(env, arr, 0, *len, (jbyte *) buf);
    return buf;
}

/* ---- Keccak-256 with Keccak's own padding (0x01 ... 0x80), rate 136 bytes ---- */

static const uint64_t keccak_rc[24] = {
    0x0000000000000001ULL, 0x0000000000008082ULL, 0x800000000000808aULL, 0x8000000080008000ULL,
    0x000000000000808bULL, 0x0000000080000001ULL, 0x8000000080008081ULL, 0x8000000000008009ULL,
    0x000000000000008aULL, 0x0000000000000088ULL, 0x0000000080008009ULL, 0x000000008000000aULL,
    0x000000008000808bULL, 0x800000000000008bULL, 0x8000000000008089ULL, 0x8000000000008003ULL,
    0x8000000000008002ULL, 0x8000000000000080ULL, 0x000000000000800aULL, 0x800000008000000aULL,
    0x8000000080008081ULL, 0x8000000000008080ULL, 0x0000000080000001ULL, 0x8000000080008008ULL
};

#define ROL64(x, n) (((x) << (n)) | ((x) >> ((64 - (n)) & 63)))

static void keccak_f1600(uint64_t a[25]) {
    for (int round = 0; round < 24; round++) {
        uint64_t c[5], d, b[25];
        for (int x = 0; x < 5; x++) {
            c[x] = a[x] ^ a[x + 5] ^ a[x + 10] ^ a[x + 15] ^ a[x + 20];
        }
        for (int x = 0; x < 5; x++) {
            d = c[(x + 4) % 5] ^ ROL64(c[(x + 1) % 5], 1);
            for (int y = 0; y < 25; y += 5) {
                a[y + x] ^= d;
            }
        }
        /* rho and pi: lane (x, y) moves to (y, 2x + 3y) rotated by its offset */
        static const int rho[25] = {0, 1, 62, 28, 27, 36, 44, 6, 55, 20, 3, 10, 43,
                                    25, 39, 41, 45, 15, 21, 8, 18, 2, 61, 56, 14};
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 5; y++) {
                b[y + 5 * ((2 * x + 3 * y) % 5)] = ROL64(a[x + 5 * y], rho[x + 5 * y]);
            }
        }
        for (int y = 0; y < 25; y += 5) {
            for (int x = 0; x < 5; x++) {
                a[y + x] = b[y + x] ^ (~b[y + (x + 1) % 5] & b[y + (x + 2) % 5]);
            }
        }
        a[0] ^= keccak_rc[round];
    }
}

static void keccak256(const unsigned char *in, int len, unsigned char out[32]) {
    uint64_t a[25] = {0};
    unsigned char block[136];
    const int rate = 136;
    for (;;) {
        int take = len < rate ? len : rate;
        memset(block, 0, rate);
        memcpy(block, in, take);
        if (take < rate) {
            block[take] ^= 0x01;
            block[rate - 1] ^= 0x80;
        }
        for (int i = 0; i < rate / 8; i++) {
            uint64_t lane = 0;
            for (int j = 7; j >= 0; j--) {
                lane = (lane << 8) | block[8 * i + j];
            }
            a[i] ^= lane;
        }
        keccak_f1600(a);
        if (take < rate) {
            break;
        }
        in += take;
        len -= take;
    }
    for (int i = 0; i < 32; i++) {
        out[i] = (unsigned char) (a[i / 8] >> (8 * (i % 8)));
    }
}

/* ---- digests ---- */

static int evp_digest(const EVP_MD *md, const unsigned char *in, int len, unsigned char *out) {
    unsigned int outlen = 0;
    if (EVP_Digest(in, len, out, &outlen, md, NULL) != 1) {
        return -1;
    }
    return (int) outlen;
}

/* type 3: SM3, type 6: Keccak-256; anything else: NULL */
static jbyteArray hash_of(JNIEnv *env, jint type, jbyteArray data, jint len) {
    unsigned char out[EVP_MAX_MD_SIZE];
    int n = len;
    unsigned char *in = from_java(env, data, &n);
    int outlen = -1;
    if (type == 3) {
        outlen = evp_digest(EVP_sm3(), in, n, out);
    } else if (type == 6) {
        keccak256(in, n, out);
        outlen = 32;
    }
    free(in);
    return outlen < 0 ? NULL : to_java(env, out, outlen);
}

JNIEXPORT jbyteArray JNICALL Java_cn_com_ValdaRia_WDMobileKeyAPI_WDComputeHash(
        JNIEnv *env, jobject self, jint type, jbyteArray data, jint len) {
    return hash_of(env, type, data, len);
}

JNIEXPORT jbyteArray JNICALL Java_cn_com_ValdaRia_WDMobileKeyAPI_WDHash(
        JNIEnv *env, jobject self, jint type, jbyteArray data, jint len) {
    return hash_of(env, type, data, len);
}

/* ---- SM4 ---- */

static int sm4_run(const EVP_CIPHER *cipher, const unsigned char *key, const unsigned char *iv,
                   const unsigned char *in, int len, unsigned char *out) {
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int n = 0, ok = ctx != NULL
            && EVP_EncryptInit_ex(ctx, cipher, NULL, key, iv) == 1
            && EVP_CIPHER_CTX_set_padding(ctx, 0) == 1
            && EVP_EncryptUpdate(ctx, out, &n, in, len) == 1;
    EVP_CIPHER_CTX_free(ctx);
    return ok ? n : -1;
}

/*
 * (key, data, len, iv, ivLen, op): op 1, SM4-ECB encryption of data[0..len); op 3, SM4 CBC-MAC of
 * data[0..len) with ISO/IEC 9797-1 padding 2, IV = iv (zeros when null), the last block out.
 */
JNIEXPORT jbyteArray JNICALL Java_cn_com_ValdaRia_WDMobileKeyAPI_WDSM4Ciper(
        JNIEnv *env, jobject self, jbyteArray keyArr, jbyteArray dataArr, jint len,
        jbyteArray ivArr, jint ivLen, jint op) {
    int keyLen = 16, ivn = 16, n = len;
    unsigned char key[16] = {0}, iv[16] = {0};
    unsigned char *k = from_java(env, keyArr, &keyLen);
    unsigned char *v = from_java(env, ivArr, &ivn);
    if (k != NULL) memcpy(key, k, keyLen);
    if (v != NULL) memcpy(iv, v, ivn);
    free(k);
    free(v);
    unsigned char *in = from_java(env, dataArr, &n);
    jbyteArray result = NULL;
    if (op == 1 && n % 16 == 0) {
        unsigned char *out = malloc(n + 16);
        int outlen = sm4_run(EVP_sm4_ecb(), key, NULL, in, n, out);
        if (outlen >= 0) result = to_java(env, out, outlen);
        free(out);
    } else if (op == 3) {
        int padded = (n / 16 + 1) * 16;
        unsigned char *buf = calloc(padded, 1), *out = malloc(padded + 16);
        memcpy(buf, in, n);
        buf[n] = 0x80;
        if (sm4_run(EVP_sm4_cbc(), key, iv, buf, padded, out) == padded) {
            result = to_java(env, out + padded - 16, 16);
        }
        free(buf);
        free(out);
    }
    free(in);
    return result;
}

/* ---- SM2 Z value: SM3(ENTL || id || a || b || xG || yG || x || y) ---- */

static const unsigned char sm2_curve[128] = {
    /* a */
    0xFF, 0xFF, 0xFF, 0xFE, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
    0xFF, 0xFF, 0xFF, 0xFF, 0x00, 0x00, 0x00, 0x00, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFC,
    /* b */
    0x28, 0xE9, 0xFA, 0x9E, 0x9D, 0x9F, 0x5E, 0x34, 0x4D, 0x5A, 0x9E, 0x4B, 0xCF, 0x65, 0x09, 0xA7,
    0xF3, 0x97, 0x89, 0xF5, 0x15, 0xAB, 0x8F, 0x92, 0xDD, 0xBC, 0xBD, 0x41, 0x4D, 0x94, 0x0E, 0x93,
    /* xG */
    0x32, 0xC4, 0xAE, 0x2C, 0x1F, 0x19, 0x81, 0x19, 0x5F, 0x99, 0x04, 0x46, 0x6A, 0x39, 0xC9, 0x94,
    0x8F, 0xE3, 0x0B, 0xBF, 0xF2, 0x66, 0x0B, 0xE1, 0x71, 0x5A, 0x45, 0x89, 0x33, 0x4C, 0x74, 0xC7,
    /* yG */
    0xBC, 0x37, 0x36, 0xA2, 0xF4, 0xF6, 0x77, 0x9C, 0x59, 0xBD, 0xCE, 0xE3, 0x6B, 0x69, 0x21, 0x53,
    0xD0, 0xA9, 0x87, 0x7C, 0xC6, 0x2A, 0x47, 0x40, 0x02, 0xDF, 0x32, 0xE5, 0x21, 0x39, 0xF0, 0xA0
};

JNIEXPORT jbyteArray JNICALL Java_cn_com_ValdaRia_WDMobileKeyAPI_WDComputeZa(
        JNIEnv *env, jobject self, jbyteArray xArr, jint xLen, jbyteArray yArr, jint yLen,
        jbyteArray idArr, jint idLen) {
    int xn = xLen, yn = yLen, idn = idLen;
    unsigned char *x = from_java(env, xArr, &xn);
    unsigned char *y = from_java(env, yArr, &yn);
    unsigned char *id = from_java(env, idArr, &idn);
    unsigned char entl[2] = {(unsigned char) ((idn * 8) >> 8), (unsigned char) (idn * 8)};
    unsigned char out[EVP_MAX_MD_SIZE];
    unsigned int outlen = 0;
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    int ok = ctx != NULL && EVP_DigestInit_ex(ctx, EVP_sm3(), NULL) == 1
            && EVP_DigestUpdate(ctx, entl, 2) == 1
            && EVP_DigestUpdate(ctx, id, idn) == 1
            && EVP_DigestUpdate(ctx, sm2_curve, sizeof sm2_curve) == 1
            && EVP_DigestUpdate(ctx, x, xn) == 1
            && EVP_DigestUpdate(ctx, y, yn) == 1
            && EVP_DigestFinal_ex(ctx, out, &outlen) == 1;
    EVP_MD_CTX_free(ctx);
    free(x);
    free(y);
    free(id);
    return ok ? to_java(env, out, (int) outlen) : NULL;
}

/* SHA-256 of the card's 0xDC-byte answer followed by data[0..len) */
JNIEXPORT jbyteArray JNICALL Java_cn_com_ValdaRia_WDMobileKeyAPI_SHAt(
        JNIEnv *env, jobject self, jbyteArray cardArr, jbyteArray dataArr, jint len) {
    int cn = 0xDC, dn = len;
    unsigned char *card = from_java(env, cardArr, &cn);
    unsigned char *data = from_java(env, dataArr, &dn);
    unsigned char *buf = malloc(cn + dn + 1), out[EVP_MAX_MD_SIZE];
    if (cn > 0) memcpy(buf, card, cn);
    if (dn > 0) memcpy(buf + cn, data, dn);
    int outlen = evp_digest(EVP_sha256(), buf, cn + dn, out);
    free(card);
    free(data);
    free(buf);
    return outlen < 0 ? NULL : to_java(env, out, outlen);
}
