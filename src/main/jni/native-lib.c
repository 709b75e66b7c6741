/*
 * The app's own JNI library "native-lib": the three API keys WebServiceUtils asks for.
 * Each key comes from an environment variable (see README.md); an unset variable gives "".
 */
#include <jni.h>
#include <stdlib.h>

static jstring key_from_env(JNIEnv *env, const char *name) {
    const char *value = getenv(name);
    return (*env)->NewStringUTF(env, value != NULL ? value : "");
}

JNIEXPORT jstring JNICALL
Java_com_garnelor_breakdownservice_util_WebServiceUtils_breakdownserviceApikeyFromJNI(JNIEnv *env, jclass clazz) {
    return key_from_env(env, "BREAKDOWN_SERVICE_API_KEY");
}

JNIEXPORT jstring JNICALL
Java_com_garnelor_breakdownservice_util_WebServiceUtils_fleetApikeyFromJNI(JNIEnv *env, jclass clazz) {
    return key_from_env(env, "FLEET_API_KEY");
}

JNIEXPORT jstring JNICALL
Java_com_garnelor_breakdownservice_util_WebServiceUtils_tssApikeyFromJNI(JNIEnv *env, jclass clazz) {
    return key_from_env(env, "TSS_API_KEY");
}
