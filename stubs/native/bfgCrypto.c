/*
 * Stand-in for libbfgCrypto, the purchase checks' crypto (not in the repo). It refuses: it derives
 * no vmode or health-check value (empty results) and decrypts nothing (null), so the checks stay in force.
 */
#include <jni.h>

static jbyteArray nothing(JNIEnv *env) { return (*env)->NewByteArray(env, 0); }

JNIEXPORT jbyteArray JNICALL Java_com_telvator_bfglib_bfgpurchase_bfgCrypto_genVmodeOne(JNIEnv *env, jobject o, jbyteArray a, jbyteArray b, jbyteArray c) { return nothing(env); }
JNIEXPORT jbyteArray JNICALL Java_com_telvator_bfglib_bfgpurchase_bfgCrypto_genVmodeFour(JNIEnv *env, jobject o, jbyteArray a, jbyteArray b, jbyteArray c) { return nothing(env); }
JNIEXPORT jbyteArray JNICALL Java_com_telvator_bfglib_bfgpurchase_bfgCrypto_genHealthCheck(JNIEnv *env, jobject o, jbyteArray a, jbyteArray b, jbyteArray c) { return nothing(env); }
JNIEXPORT jbyteArray JNICALL Java_com_telvator_bfglib_bfgpurchase_bfgCrypto_decryptData(JNIEnv *env, jclass c, jbyteArray data, jcharArray key) { return NULL; }
