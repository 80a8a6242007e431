/*
 * Stand-in for the game's native library libdodots_shared (the cocos2d-x game itself is not
 * rebuilt here). It has one JNI function for every `native` method of the Java side, and each
 * logs one line through android.util.Log under the tag "dodots::native", naming the callback and
 * its arguments, as the game would log what it receives. It makes no public key and verifies no
 * purchase: nativeGetBase64EncodedPublicKey gives "" and verifySequrityPayload answers false.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define LINE_SIZE 4096

static void append(char *line, const char *text)
{
    strncat(line, text, LINE_SIZE - 1 - strlen(line));
}

static void appendString(JNIEnv *env, char *line, jstring value)
{
    if (value == NULL) {
        append(line, "null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    append(line, chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static void appendStringArray(JNIEnv *env, char *line, jobjectArray values)
{
    jsize count = (*env)->GetArrayLength(env, values);
    append(line, "[");
    for (jsize i = 0; i < count; i++) {
        jstring value = (jstring) (*env)->GetObjectArrayElement(env, values, i);
        append(line, i > 0 ? ", " : "");
        appendString(env, line, value);
        (*env)->DeleteLocalRef(env, value);
    }
    append(line, "]");
}

static void appendIntArray(JNIEnv *env, char *line, jintArray values)
{
    jsize count = (*env)->GetArrayLength(env, values);
    jint *ints = (*env)->GetIntArrayElements(env, values, NULL);
    char number[16];
    append(line, "[");
    for (jsize i = 0; i < count; i++) {
        snprintf(number, sizeof number, "%s%d", i > 0 ? ", " : "", (int) ints[i]);
        append(line, number);
    }
    append(line, "]");
    (*env)->ReleaseIntArrayElements(env, values, ints, JNI_ABORT);
}

static void logLine(JNIEnv *env, const char *line)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "dodots::native");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log, d, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* Logs "name(first, second)" for one or two string arguments (second may be left out). */
static void logStrings(JNIEnv *env, const char *name, jstring first, jstring second, int count)
{
    char line[LINE_SIZE] = "";
    append(line, name);
    append(line, "(");
    if (count > 0) {
        appendString(env, line, first);
    }
    if (count > 1) {
        append(line, ", ");
        appendString(env, line, second);
    }
    append(line, ")");
    logLine(env, line);
}

static void logInt(JNIEnv *env, const char *name, jint value)
{
    char line[LINE_SIZE];
    snprintf(line, sizeof line, "%s(%d)", name, (int) value);
    logLine(env, line);
}

/* FenrivexCommon */

JNIEXPORT void JNICALL Java_com_fenrivex_lib_FenrivexCommon_nativeSetPaths(JNIEnv *env, jclass cls, jstring apkFilePath)
{
    logStrings(env, "nativeSetPaths", apkFilePath, NULL, 1);
}

/* LLLocalNotificationsManager */

JNIEXPORT void JNICALL Java_com_fenrivex_lib_LLLocalNotificationsManager_onNotificationReceived(JNIEnv *env, jclass cls, jint notificationID)
{
    logInt(env, "onNotificationReceived", notificationID);
}

JNIEXPORT void JNICALL Java_com_fenrivex_lib_LLLocalNotificationsManager_onNotificationCanceled(JNIEnv *env, jclass cls, jint notificationID)
{
    logInt(env, "onNotificationCanceled", notificationID);
}

JNIEXPORT void JNICALL Java_com_fenrivex_lib_LLLocalNotificationsManager_onCreate(JNIEnv *env, jclass cls)
{
    logLine(env, "onCreate()");
}

JNIEXPORT void JNICALL Java_com_fenrivex_lib_LLLocalNotificationsManager_onRemoveReceivedNotifications(JNIEnv *env, jclass cls)
{
    logLine(env, "onRemoveReceivedNotifications()");
}

/* LLiAPPsManager */

JNIEXPORT void JNICALL Java_com_fenrivex_iapps_LLiAPPsManager_onIAPPsDownloaded(JNIEnv *env, jclass cls,
        jobjectArray iappsIDs, jintArray types, jobjectArray prices, jobjectArray titles,
        jobjectArray descriptions, jobjectArray currencyCodes, jobjectArray languages)
{
    jobjectArray rest[] = {prices, titles, descriptions, currencyCodes, languages};
    char line[LINE_SIZE] = "onIAPPsDownloaded(";
    appendStringArray(env, line, iappsIDs);
    append(line, ", ");
    appendIntArray(env, line, types);
    for (int i = 0; i < 5; i++) {
        append(line, ", ");
        appendStringArray(env, line, rest[i]);
    }
    append(line, ")");
    logLine(env, line);
}

JNIEXPORT void JNICALL Java_com_fenrivex_iapps_LLiAPPsManager_onIAPPsDownloadFailed(JNIEnv *env, jclass cls, jstring error)
{
    logStrings(env, "onIAPPsDownloadFailed", error, NULL, 1);
}

JNIEXPORT void JNICALL Java_com_fenrivex_iapps_LLiAPPsManager_onIAPPsRestored(JNIEnv *env, jclass cls, jobjectArray iappsIDs, jintArray bought)
{
    char line[LINE_SIZE] = "onIAPPsRestored(";
    appendStringArray(env, line, iappsIDs);
    append(line, ", ");
    appendIntArray(env, line, bought);
    append(line, ")");
    logLine(env, line);
}

JNIEXPORT void JNICALL Java_com_fenrivex_iapps_LLiAPPsManager_onIAPPsRestoreFailed(JNIEnv *env, jclass cls, jstring error)
{
    logStrings(env, "onIAPPsRestoreFailed", error, NULL, 1);
}

JNIEXPORT void JNICALL Java_com_fenrivex_iapps_LLiAPPsManager_onProductFailed(JNIEnv *env, jclass cls, jstring productID, jstring error)
{
    logStrings(env, "onProductFailed", productID, error, 2);
}

JNIEXPORT void JNICALL Java_com_fenrivex_iapps_LLiAPPsManager_onProductPurchased(JNIEnv *env, jclass cls, jstring productID)
{
    logStrings(env, "onProductPurchased", productID, NULL, 1);
}

JNIEXPORT void JNICALL Java_com_fenrivex_iapps_LLiAPPsManager_onProductRestored(JNIEnv *env, jclass cls, jstring productID)
{
    logStrings(env, "onProductRestored", productID, NULL, 1);
}

JNIEXPORT jboolean JNICALL Java_com_fenrivex_iapps_LLiAPPsManager_verifySequrityPayload(JNIEnv *env, jclass cls, jstring signedData, jstring signature)
{
    logStrings(env, "verifySequrityPayload", signedData, signature, 2);
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_fenrivex_iapps_LLiAPPsManager_nativeGetBase64EncodedPublicKey(JNIEnv *env, jclass cls)
{
    logLine(env, "nativeGetBase64EncodedPublicKey()");
    return (*env)->NewStringUTF(env, "");
}

/* LLAdsNetworkAdmob */

#define AD_CALLBACK(name) \
    JNIEXPORT void JNICALL Java_com_fenrivex_srcmix_ads_admob_LLAdsNetworkAdmob_##name(JNIEnv *env, jclass cls) \
    { \
        logLine(env, #name "()"); \
    }

AD_CALLBACK(onInterstitialLoaded)
AD_CALLBACK(onInterstitialFailedToLoad)
AD_CALLBACK(onInterstitialOpened)
AD_CALLBACK(onInterstitialClosed)
AD_CALLBACK(onInterstitialLeftApplication)
AD_CALLBACK(onBannerLoaded)
AD_CALLBACK(onBannerFailedToLoad)
AD_CALLBACK(onBannerOpened)
AD_CALLBACK(onBannerClosed)
AD_CALLBACK(onBannerLeftApplication)
