/*
 * Stand-in for the encryption machine that MachineCryption drives: the native
 * library "MachineCryption", doing the machine's RSA work in software with
 * OpenSSL's libcrypto. CreatePariKey makes a 1024-bit pair and keeps it under
 * the next key number, from 0, for the life of the process; the other calls
 * work with the pair of the number they are given. 0 is success; an unknown
 * key number, an unknown alg or a failed operation gives 1. Results go back
 * through MachineCryption's static Set... methods.
 */
#include <jni.h>
#include <stdlib.h>
#include <openssl/bn.h>
#include <openssl/evp.h>
#include <openssl/objects.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>

#define MAX_KEYS 64
#define RTN_OK 0
#define RTN_ERR 1

static RSA *keys[MAX_KEYS];
static int key_count = 0;

static RSA *key_of(jint num)
{
	return num >= 0 && num < key_count ? keys[num] : NULL;
}

/* hands a result back through the static method name of MachineCryption */
static void hand_back(JNIEnv *env, jobject obj, const char *name, const unsigned char *buf, int len)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID mid = (*env)->GetStaticMethodID(env, cls, name, "([B)V");
	jbyteArray arr = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *)buf);
	(*env)->CallStaticVoidMethod(env, cls, mid, arr);
}

static unsigned char *bytes_of(JNIEnv *env, jbyteArray arr, int *len)
{
	*len = (*env)->GetArrayLength(env, arr);
	unsigned char *buf = malloc(*len + 1);
	(*env)->GetByteArrayRegion(env, arr, 0, *len, (jbyte *)buf);
	return buf;
}

/* 0x102 MD5, 0x103 SHA-1 */
static const EVP_MD *digest_of(jint alg)
{
	return alg == 0x102 ? EVP_md5() : alg == 0x103 ? EVP_sha1() : NULL;
}

JNIEXPORT jint JNICALL Java_org_ixbelor_security_pki_utl_cryption_MachineCryption_initEnvironment(JNIEnv *env, jclass cls)
{
	return RTN_OK;
}

JNIEXPORT jint JNICALL Java_org_ixbelor_security_pki_utl_cryption_MachineCryption_releaseEnvironment(JNIEnv *env, jclass cls)
{
	return RTN_OK;
}

/* alg 0x11 public key, 0x12 private key; encrydecry 1 encrypt, 0 decrypt; PKCS#1 v1.5 */
JNIEXPORT jint JNICALL Java_org_ixbelor_security_pki_utl_cryption_MachineCryption_CryptionProc(JNIEnv *env, jobject obj,
		jint alg, jint num, jint encrydecry, jbyteArray data)
{
	RSA *rsa = key_of(num);
	if (rsa == NULL || (alg != 0x11 && alg != 0x12))
		return RTN_ERR;
	int len;
	unsigned char *in = bytes_of(env, data, &len);
	unsigned char *out = malloc(RSA_size(rsa));
	int n;
	if (encrydecry == 1)
		n = alg == 0x11 ? RSA_public_encrypt(len, in, out, rsa, RSA_PKCS1_PADDING)
				: RSA_private_encrypt(len, in, out, rsa, RSA_PKCS1_PADDING);
	else
		n = alg == 0x11 ? RSA_public_decrypt(len, in, out, rsa, RSA_PKCS1_PADDING)
				: RSA_private_decrypt(len, in, out, rsa, RSA_PKCS1_PADDING);
	if (n >= 0)
		hand_back(env, obj, encrydecry == 1 ? "Setcrydata" : "Setdecrydata", out, n);
	free(in);
	free(out);
	return n >= 0 ? RTN_OK : RTN_ERR;
}

JNIEXPORT jint JNICALL Java_org_ixbelor_security_pki_utl_cryption_MachineCryption_SignProc(JNIEnv *env, jobject obj,
		jint alg, jint num, jbyteArray data)
{
	RSA *rsa = key_of(num);
	const EVP_MD *md = digest_of(alg);
	if (rsa == NULL || md == NULL)
		return RTN_ERR;
	int len;
	unsigned int mdlen, siglen;
	unsigned char hash[EVP_MAX_MD_SIZE];
	unsigned char *in = bytes_of(env, data, &len);
	unsigned char *sig = malloc(RSA_size(rsa));
	int ok = EVP_Digest(in, len, hash, &mdlen, md, NULL)
			&& RSA_sign(EVP_MD_type(md), hash, mdlen, sig, &siglen, rsa);
	if (ok)
		hand_back(env, obj, "Setsigneddata", sig, siglen);
	free(in);
	free(sig);
	return ok ? RTN_OK : RTN_ERR;
}

JNIEXPORT jint JNICALL Java_org_ixbelor_security_pki_utl_cryption_MachineCryption_VerifyProc(JNIEnv *env, jobject obj,
		jint alg, jint num, jbyteArray plain, jbyteArray signdata)
{
	RSA *rsa = key_of(num);
	const EVP_MD *md = digest_of(alg);
	if (rsa == NULL || md == NULL)
		return RTN_ERR;
	int len, siglen;
	unsigned int mdlen;
	unsigned char hash[EVP_MAX_MD_SIZE];
	unsigned char *in = bytes_of(env, plain, &len);
	unsigned char *sig = bytes_of(env, signdata, &siglen);
	int ok = EVP_Digest(in, len, hash, &mdlen, md, NULL)
			&& RSA_verify(EVP_MD_type(md), hash, mdlen, sig, siglen, rsa) == 1;
	free(in);
	free(sig);
	return ok ? RTN_OK : RTN_ERR;
}

/*
 * alg 0x201; envelopopen 0 seals, 1 opens. The envelope: a random AES-128 key
 * and IV under RSA PKCS#1 v1.5 with the public key, then the data under
 * AES-128-CBC.
 */
JNIEXPORT jint JNICALL Java_org_ixbelor_security_pki_utl_cryption_MachineCryption_EnvelopProc(JNIEnv *env, jobject obj,
		jint alg, jint num, jint envelopopen, jbyteArray data)
{
	RSA *rsa = key_of(num);
	if (rsa == NULL || alg != 0x201 || (envelopopen != 0 && envelopopen != 1))
		return RTN_ERR;
	int len, ksize = RSA_size(rsa), outlen = 0, n = 0, ok;
	unsigned char keyiv[32];
	unsigned char *in = bytes_of(env, data, &len);
	unsigned char *out = malloc(ksize + len + 32);
	EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
	if (envelopopen == 0) {
		ok = RAND_bytes(keyiv, 32) == 1
				&& RSA_public_encrypt(32, keyiv, out, rsa, RSA_PKCS1_PADDING) == ksize
				&& EVP_EncryptInit_ex(ctx, EVP_aes_128_cbc(), NULL, keyiv, keyiv + 16)
				&& EVP_EncryptUpdate(ctx, out + ksize, &outlen, in, len)
				&& EVP_EncryptFinal_ex(ctx, out + ksize + outlen, &n);
		outlen += ksize + n;
	} else {
		ok = len >= ksize
				&& RSA_private_decrypt(ksize, in, keyiv, rsa, RSA_PKCS1_PADDING) == 32
				&& EVP_DecryptInit_ex(ctx, EVP_aes_128_cbc(), NULL, keyiv, keyiv + 16)
				&& EVP_DecryptUpdate(ctx, out, &outlen, in + ksize, len - ksize)
				&& EVP_DecryptFinal_ex(ctx, out + outlen, &n);
		outlen += n;
	}
	if (ok)
		hand_back(env, obj, envelopopen == 0 ? "Setenvelopdata" : "Setopendata", out, outlen);
	EVP_CIPHER_CTX_free(ctx);
	free(in);
	free(out);
	return ok ? RTN_OK : RTN_ERR;
}

/* hands back the pair as PKCS#1 DER, as RSAKey holds it */
static void hand_back_der(JNIEnv *env, jobject obj, const char *name, RSA *rsa, int (*i2d)(const RSA *, unsigned char **))
{
	unsigned char *der = NULL;
	int len = i2d(rsa, &der);
	hand_back(env, obj, name, der, len);
	OPENSSL_free(der);
}

JNIEXPORT jint JNICALL Java_org_ixbelor_security_pki_utl_cryption_MachineCryption_CreatePariKey(JNIEnv *env, jobject obj)
{
	if (key_count == MAX_KEYS)
		return RTN_ERR;
	RSA *rsa = RSA_new();
	BIGNUM *e = BN_new();
	int ok = BN_set_word(e, RSA_F4) && RSA_generate_key_ex(rsa, 1024, e, NULL);
	BN_free(e);
	if (!ok) {
		RSA_free(rsa);
		return RTN_ERR;
	}
	hand_back_der(env, obj, "Setpublickey", rsa, i2d_RSAPublicKey);
	hand_back_der(env, obj, "Setprivatekey", rsa, i2d_RSAPrivateKey);
	keys[key_count++] = rsa;
	return RTN_OK;
}
