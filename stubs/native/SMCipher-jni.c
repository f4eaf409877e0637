/* Stand-in for the vendor's libSMCipher-jni.so (com.evtator.plsy.device.sdk.SMCipher): SM3 and
 * SM4 ECB/CBC handed on to OpenSSL's libcrypto. The Java side pads, so SM4 runs without padding. */
#include <jni.h>
#include <stdlib.h>
#include <openssl/evp.h>

#define FN(name) Java_com_evtator_plsy_device_sdk_SMCipher_##name

static void fail(JNIEnv *env, const char *msg)
{
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), msg);
}

/* Writes the 32-byte SM3 digest of text[0, len) to digest; bad arguments throw. */
JNIEXPORT void JNICALL FN(SM3)(JNIEnv *env, jclass cls, jbyteArray text, jint len, jbyteArray digest)
{
	unsigned char md[EVP_MAX_MD_SIZE];
	unsigned int mdlen = 0;
	jbyte *in;
	int ok;

	if (!text || !digest || len < 0 || len > (*env)->GetArrayLength(env, text)
			|| (*env)->GetArrayLength(env, digest) < 32) {
		fail(env, "SM3: bad arguments");
		return;
	}
	if (!(in = (*env)->GetByteArrayElements(env, text, NULL)))
		return;
	ok = EVP_Digest(in, len, md, &mdlen, EVP_sm3(), NULL);
	(*env)->ReleaseByteArrayElements(env, text, in, JNI_ABORT);
	if (ok)
		(*env)->SetByteArrayRegion(env, digest, 0, 32, (jbyte *)md);
	else
		fail(env, "SM3: libcrypto failed");
}

/* 0 with len bytes in out; -1 for bad arguments (key or iv not 16 bytes, len not a multiple of
 * 16, arrays too short, opmode not 0 decrypt / 1 encrypt), -2 when libcrypto fails. */
static jint sm4(JNIEnv *env, const EVP_CIPHER *cipher, jint opmode, jint len, jbyteArray key,
		jbyteArray iv, jbyteArray in, jbyteArray out)
{
	unsigned char k[16], v[16], *buf;
	int n1 = 0, n2 = 0, ok;
	EVP_CIPHER_CTX *ctx;

	if (!key || !in || !out || (opmode != 0 && opmode != 1) || len < 0 || len % 16
			|| (*env)->GetArrayLength(env, key) != 16
			|| (EVP_CIPHER_iv_length(cipher) > 0 && (!iv || (*env)->GetArrayLength(env, iv) != 16))
			|| (*env)->GetArrayLength(env, in) < len || (*env)->GetArrayLength(env, out) < len)
		return -1;
	if (!(buf = malloc(2 * len + 16)))
		return -2;
	(*env)->GetByteArrayRegion(env, key, 0, 16, (jbyte *)k);
	if (iv)
		(*env)->GetByteArrayRegion(env, iv, 0, 16, (jbyte *)v);
	(*env)->GetByteArrayRegion(env, in, 0, len, (jbyte *)buf);
	ctx = EVP_CIPHER_CTX_new();
	ok = ctx && EVP_CipherInit_ex(ctx, cipher, NULL, k, iv ? v : NULL, opmode)
		&& EVP_CIPHER_CTX_set_padding(ctx, 0)
		&& EVP_CipherUpdate(ctx, buf + len, &n1, buf, len)
		&& EVP_CipherFinal_ex(ctx, buf + len + n1, &n2);
	EVP_CIPHER_CTX_free(ctx);
	if (ok)
		(*env)->SetByteArrayRegion(env, out, 0, len, (jbyte *)buf + len);
	free(buf);
	return ok ? 0 : -2;
}

JNIEXPORT jint JNICALL FN(SM4ECB)(JNIEnv *env, jclass cls, jint opmode, jint len, jbyteArray key,
		jbyteArray in, jbyteArray out)
{
	return sm4(env, EVP_sm4_ecb(), opmode, len, key, NULL, in, out);
}

JNIEXPORT jint JNICALL FN(SM4CBC)(JNIEnv *env, jclass cls, jint opmode, jint len, jbyteArray key,
		jbyteArray iv, jbyteArray in, jbyteArray out)
{
	return sm4(env, EVP_sm4_cbc(), opmode, len, key, iv, in, out);
}
