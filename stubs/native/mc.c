/*
 * Stand-in for libmc, the game's native engine (not in the repo, not rebuilt here).
 * It gives a JNI function for each com.telvator.mcgooglef2p.Callback native that the jobs call and
 * records what reached the engine: one android.util.Log line per call, tag "engine".
 */
#include <jni.h>
#include <stdio.h>

static void record(JNIEnv *env, const char *what) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "engine"), (*env)->NewStringUTF(env, what));
}

static void recordFlag(JNIEnv *env, const char *name, jboolean flag) {
    char line[128];
    snprintf(line, sizeof line, "%s(%s)", name, flag ? "true" : "false");
    record(env, line);
}

static void recordStrings(JNIEnv *env, const char *name, jstring a, jstring b) {
    const char *sa = a ? (*env)->GetStringUTFChars(env, a, NULL) : NULL;
    const char *sb = b ? (*env)->GetStringUTFChars(env, b, NULL) : NULL;
    char line[4096];
    if (b) snprintf(line, sizeof line, "%s(%s, %s)", name, sa ? sa : "null", sb ? sb : "null");
    else snprintf(line, sizeof line, "%s(%s)", name, sa ? sa : "null");
    if (sa) (*env)->ReleaseStringUTFChars(env, a, sa);
    if (sb) (*env)->ReleaseStringUTFChars(env, b, sb);
    record(env, line);
}

JNIEXPORT void JNICALL Java_com_telvator_mcgooglef2p_Callback_purchaseResult(JNIEnv *env, jclass c, jboolean r) { recordFlag(env, "purchaseResult", r); }
JNIEXPORT void JNICALL Java_com_telvator_mcgooglef2p_Callback_cleanResource(JNIEnv *env, jclass c) { record(env, "cleanResource()"); }
JNIEXPORT void JNICALL Java_com_telvator_mcgooglef2p_Callback_friendCompletedResult(JNIEnv *env, jclass c, jboolean r) { recordFlag(env, "friendCompletedResult", r); }
JNIEXPORT void JNICALL Java_com_telvator_mcgooglef2p_Callback_facebookResult(JNIEnv *env, jclass c, jboolean r) { recordFlag(env, "facebookResult", r); }
JNIEXPORT void JNICALL Java_com_telvator_mcgooglef2p_Callback_onRewardedVideoAdClosed(JNIEnv *env, jclass c, jboolean r) { recordFlag(env, "onRewardedVideoAdClosed", r); }
JNIEXPORT void JNICALL Java_com_telvator_mcgooglef2p_Callback_setPause(JNIEnv *env, jclass c, jboolean p) { recordFlag(env, "setPause", p); }
JNIEXPORT void JNICALL Java_com_telvator_mcgooglef2p_Callback_addLotInfo(JNIEnv *env, jclass c, jstring user, jstring json) { recordStrings(env, "addLotInfo", user, json); }
JNIEXPORT void JNICALL Java_com_telvator_mcgooglef2p_Callback_startPurchaseViaPlayhaven(JNIEnv *env, jclass c, jstring sku) { recordStrings(env, "startPurchaseViaPlayhaven", sku, NULL); }
