/*
 * Stand-in for the maker's native library cviot-lib, which is not in the repository. It gives the
 * values CviLogic and REST_API ask for from settings: the Java system property, else the
 * environment variable, else a loopback default.
 *   cviot.app_host     / CVIOT_APP_HOST     base URL of the cloud stand-in, for every server index
 *   cviot.app_token    / CVIOT_APP_TOKEN    Basic token the cloud stand-in accepts
 *   cviot.device_host  / CVIOT_DEVICE_HOST  device stand-in host (the device's own network)
 *   cviot.device_port  / CVIOT_DEVICE_PORT  device stand-in TCP port
 *   cviot.service_type / CVIOT_SERVICE_TYPE service type the devices are discovered under
 */
#include <jni.h>
#include <stdlib.h>

static jstring setting(JNIEnv *env, const char *property, const char *variable, const char *fallback) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, property));
    if (value != NULL && (*env)->GetStringLength(env, value) > 0) {
        return value;
    }
    const char *text = getenv(variable);
    return (*env)->NewStringUTF(env, text != NULL && *text ? text : fallback);
}

JNIEXPORT jstring JNICALL Java_com_seltedor_iot_1lib_api_CviLogic_getST(JNIEnv *env, jobject self) {
    return setting(env, "cviot.service_type", "CVIOT_SERVICE_TYPE", "_cviot._tcp");
}

JNIEXPORT jstring JNICALL Java_com_seltedor_iot_1lib_api_REST_1API_appHost(JNIEnv *env, jobject self, jint index) {
    return setting(env, "cviot.app_host", "CVIOT_APP_HOST", "http://127.0.0.1:8480");
}

JNIEXPORT jstring JNICALL Java_com_seltedor_iot_1lib_api_REST_1API_appToken(JNIEnv *env, jobject self) {
    return setting(env, "cviot.app_token", "CVIOT_APP_TOKEN", "local-app-token");
}

JNIEXPORT jstring JNICALL Java_com_seltedor_iot_1lib_api_REST_1API_deviceHost(JNIEnv *env, jobject self) {
    return setting(env, "cviot.device_host", "CVIOT_DEVICE_HOST", "127.0.0.1");
}

JNIEXPORT jint JNICALL Java_com_seltedor_iot_1lib_api_REST_1API_devicePort(JNIEnv *env, jobject self) {
    jstring port = setting(env, "cviot.device_port", "CVIOT_DEVICE_PORT", "8481");
    const char *text = (*env)->GetStringUTFChars(env, port, NULL);
    jint value = atoi(text);
    (*env)->ReleaseStringUTFChars(env, port, text);
    return value;
}
