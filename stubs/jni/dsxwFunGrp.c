/*
 * Stand-in for the native library dsxwFunGrp, whose real build can't be had: only the three
 * native methods of connPool.jni.jniAPI that KmsApiForIOV calls, written with OpenSSL's libcrypto.
 * Encrypt with MAC: AES-128-CBC, zero IV, PKCS#7, followed by the first 8 bytes of HMAC-SHA256
 * over the ciphertext, keyed with the AES key; the KMS server stand-in (stubs/kms) uses the same.
 * Every failure answers "ERROR=" followed by a negative code.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>

#define ERR_HEX "ERROR=-1"
#define ERR_LENGTH "ERROR=-2"
#define ERR_MAC "ERROR=-3"
#define ERR_CIPHER "ERROR=-4"
#define ERR_FILE "ERROR=-5"
#define MAC_LEN 8

/* Hex text to bytes; returns the byte count, or -1 for text that is not hex. */
static int hex_to_bytes(const char *hex, unsigned char *out) {
	size_t len = strlen(hex);
	if (len % 2 != 0) {
		return -1;
	}
	for (size_t i = 0; i < len / 2; i++) {
		unsigned int b;
		if (!strchr("0123456789abcdefABCDEF", hex[2 * i]) || !strchr("0123456789abcdefABCDEF", hex[2 * i + 1])
				|| sscanf(hex + 2 * i, "%2x", &b) != 1) {
			return -1;
		}
		out[i] = (unsigned char) b;
	}
	return (int) (len / 2);
}

/* Bytes to upper-case hex text as a Java string. */
static jstring bytes_to_hex(JNIEnv *env, const unsigned char *data, int len) {
	char *hex = malloc(2 * (size_t) len + 1);
	for (int i = 0; i < len; i++) {
		sprintf(hex + 2 * i, "%02X", data[i]);
	}
	hex[2 * len] = '\0';
	jstring result = (*env)->NewStringUTF(env, hex);
	free(hex);
	return result;
}

/* AES-128-CBC with a zero IV and PKCS#7 padding; returns the output length, or -1. */
static int aes_cbc(int encrypt, const unsigned char *key, const unsigned char *in, int inLen, unsigned char *out) {
	unsigned char iv[16] = {0};
	int len = 0, last = 0;
	EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
	int ok = EVP_CipherInit_ex(ctx, EVP_aes_128_cbc(), NULL, key, iv, encrypt)
			&& EVP_CipherUpdate(ctx, out, &len, in, inLen)
			&& EVP_CipherFinal_ex(ctx, out + len, &last);
	EVP_CIPHER_CTX_free(ctx);
	return ok ? len + last : -1;
}

/*
 * Encrypts (encrypt = 1) plain hex into cipher || MAC as hex, or checks the MAC of cipher || MAC
 * and decrypts it (encrypt = 0) into plain hex.
 */
static jstring aes_with_mac(JNIEnv *env, jstring jKey, jstring jData, int encrypt) {
	const char *keyHex = (*env)->GetStringUTFChars(env, jKey, NULL);
	const char *dataHex = (*env)->GetStringUTFChars(env, jData, NULL);
	unsigned char key[16], mac[EVP_MAX_MD_SIZE];
	unsigned int macLen = 0;
	unsigned char *data = malloc(strlen(dataHex) / 2 + 1);
	unsigned char *out = malloc(strlen(dataHex) / 2 + 16 + MAC_LEN);
	int dataLen = hex_to_bytes(dataHex, data);
	int outLen = -1;
	const char *error = NULL;
	if (strlen(keyHex) != 32 || hex_to_bytes(keyHex, key) != 16 || dataLen < 0) {
		error = ERR_HEX;
	} else if (encrypt) {
		outLen = aes_cbc(1, key, data, dataLen, out);
		if (outLen < 0) {
			error = ERR_CIPHER;
		} else {
			HMAC(EVP_sha256(), key, 16, out, outLen, mac, &macLen);
			memcpy(out + outLen, mac, MAC_LEN);
			outLen += MAC_LEN;
		}
	} else if (dataLen < 16 + MAC_LEN || (dataLen - MAC_LEN) % 16 != 0) {
		error = ERR_LENGTH;
	} else {
		HMAC(EVP_sha256(), key, 16, data, dataLen - MAC_LEN, mac, &macLen);
		if (CRYPTO_memcmp(mac, data + dataLen - MAC_LEN, MAC_LEN) != 0) {
			error = ERR_MAC;
		} else if ((outLen = aes_cbc(0, key, data, dataLen - MAC_LEN, out)) < 0) {
			error = ERR_CIPHER;
		}
	}
	jstring result = error ? (*env)->NewStringUTF(env, error) : bytes_to_hex(env, out, outLen);
	free(data);
	free(out);
	(*env)->ReleaseStringUTFChars(env, jKey, keyHex);
	(*env)->ReleaseStringUTFChars(env, jData, dataHex);
	return result;
}

JNIEXPORT jstring JNICALL Java_connPool_jni_jniAPI_F_1JNI_1desayAesEncryptWithMAC(JNIEnv *env, jobject self,
		jstring key, jstring data) {
	return aes_with_mac(env, key, data, 1);
}

JNIEXPORT jstring JNICALL Java_connPool_jni_jniAPI_F_1JNI_1desayAesDecryptWithMAC(JNIEnv *env, jobject self,
		jstring key, jstring data) {
	return aes_with_mac(env, key, data, 0);
}

/* SHA-256 of the bytes of the file at the given path, as upper-case hex. */
JNIEXPORT jstring JNICALL Java_connPool_jni_jniAPI_F_1JNI_1desayFileDataToSign(JNIEnv *env, jobject self,
		jstring jPath) {
	const char *path = (*env)->GetStringUTFChars(env, jPath, NULL);
	FILE *file = fopen(path, "rb");
	(*env)->ReleaseStringUTFChars(env, jPath, path);
	if (file == NULL) {
		return (*env)->NewStringUTF(env, ERR_FILE);
	}
	unsigned char buf[4096], digest[EVP_MAX_MD_SIZE];
	unsigned int digestLen = 0;
	size_t n;
	EVP_MD_CTX *ctx = EVP_MD_CTX_new();
	EVP_DigestInit_ex(ctx, EVP_sha256(), NULL);
	while ((n = fread(buf, 1, sizeof buf, file)) > 0) {
		EVP_DigestUpdate(ctx, buf, n);
	}
	int failed = ferror(file);
	fclose(file);
	EVP_DigestFinal_ex(ctx, digest, &digestLen);
	EVP_MD_CTX_free(ctx);
	return failed ? (*env)->NewStringUTF(env, ERR_FILE) : bytes_to_hex(env, digest, (int) digestLen);
}
