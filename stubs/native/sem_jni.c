/*
 * Stand-in for the device's native library sem_jni: the JNI side of
 * com.quavotix.android.agent.JniUtils (device check results, session key derivation,
 * the saved server URL and the agent log line).
 *
 * Settings are Java system properties read at call time:
 *   sem_jni.bean.<level>  result of jniCheckBean(level); default 1 for level 2, 0 otherwise
 *   skms.url              server URL when none was saved with jniSaveURL
 *   skms.port             port of https://localhost:<port> when skms.url is unset (default 18443)
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define URL_MAX 512

static char saved_url[URL_MAX];
static pthread_mutex_t url_lock = PTHREAD_MUTEX_INITIALIZER;

/* Copies System.getProperty(key) into buf; returns 0 when it is set, -1 otherwise. */
static int get_property(JNIEnv *env, const char *key, char *buf, size_t size) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    if (system == NULL) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring jkey = (*env)->NewStringUTF(env, key);
    if (get == NULL || jkey == NULL) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, jkey);
    (*env)->DeleteLocalRef(env, jkey);
    (*env)->DeleteLocalRef(env, system);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    if (value == NULL) {
        return -1;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    int rc = -1;
    if (chars != NULL) {
        snprintf(buf, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
        rc = 0;
    }
    (*env)->DeleteLocalRef(env, value);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_quavotix_android_agent_JniUtils_jniCheckBean(
        JNIEnv *env, jclass clazz, jint level) {
    char key[64];
    char value[64];
    snprintf(key, sizeof key, "sem_jni.bean.%d", (int) level);
    if (get_property(env, key, value, sizeof value) == 0) {
        char *end;
        long parsed = strtol(value, &end, 10);
        if (end != value && *end == '\0') {
            return (jint) parsed;
        }
    }
    return level == 2 ? 1 : 0;
}

static uint64_t fnv1a(uint64_t hash, const char *text) {
    for (const unsigned char *p = (const unsigned char *) text; *p != '\0'; p++) {
        hash ^= *p;
        hash *= 0x100000001b3ULL;
    }
    return hash;
}

JNIEXPORT jbyteArray JNICALL Java_com_quavotix_android_agent_JniUtils_jniGenSessionKey(
        JNIEnv *env, jclass clazz, jstring msgTime, jstring fcId) {
    if (msgTime == NULL || fcId == NULL) {
        return NULL;
    }
    const char *time = (*env)->GetStringUTFChars(env, msgTime, NULL);
    const char *id = (*env)->GetStringUTFChars(env, fcId, NULL);
    jbyteArray result = NULL;
    if (time != NULL && id != NULL) {
        /* Two FNV-1a 64-bit hashes over msgTime "|" FCId, with different seeds. */
        uint64_t seeds[2] = {0xcbf29ce484222325ULL, 0x84222325cbf29ce4ULL};
        jbyte key[16];
        for (int i = 0; i < 2; i++) {
            uint64_t h = fnv1a(fnv1a(fnv1a(seeds[i], time), "|"), id);
            for (int b = 0; b < 8; b++) {
                key[i * 8 + b] = (jbyte) (h >> (56 - 8 * b));
            }
        }
        result = (*env)->NewByteArray(env, 16);
        if (result != NULL) {
            (*env)->SetByteArrayRegion(env, result, 0, 16, key);
        }
    }
    if (time != NULL) {
        (*env)->ReleaseStringUTFChars(env, msgTime, time);
    }
    if (id != NULL) {
        (*env)->ReleaseStringUTFChars(env, fcId, id);
    }
    return result;
}

JNIEXPORT jint JNICALL Java_com_quavotix_android_agent_JniUtils_jniSaveURL(
        JNIEnv *env, jclass clazz, jstring addr, jstring port) {
    if (addr == NULL || port == NULL) {
        return -1;
    }
    const char *a = (*env)->GetStringUTFChars(env, addr, NULL);
    const char *p = (*env)->GetStringUTFChars(env, port, NULL);
    int rc = -1;
    if (a != NULL && p != NULL && a[0] != '\0' && strspn(p, "0123456789") == strlen(p)) {
        char url[URL_MAX];
        int n = p[0] == '\0' ? snprintf(url, sizeof url, "https://%s", a)
                : snprintf(url, sizeof url, "https://%s:%s", a, p);
        if (n > 0 && n < URL_MAX) {
            pthread_mutex_lock(&url_lock);
            memcpy(saved_url, url, (size_t) n + 1);
            pthread_mutex_unlock(&url_lock);
            rc = 0;
        }
    }
    if (a != NULL) {
        (*env)->ReleaseStringUTFChars(env, addr, a);
    }
    if (p != NULL) {
        (*env)->ReleaseStringUTFChars(env, port, p);
    }
    return rc;
}

JNIEXPORT jstring JNICALL Java_com_quavotix_android_agent_JniUtils_jniGetURL(
        JNIEnv *env, jclass clazz) {
    char url[URL_MAX];
    pthread_mutex_lock(&url_lock);
    memcpy(url, saved_url, sizeof url);
    pthread_mutex_unlock(&url_lock);
    if (url[0] == '\0' && (get_property(env, "skms.url", url, sizeof url) != 0 || url[0] == '\0')) {
        char port[32];
        if (get_property(env, "skms.port", port, sizeof port) != 0 || port[0] == '\0') {
            snprintf(port, sizeof port, "18443");
        }
        snprintf(url, sizeof url, "https://localhost:%s", port);
    }
    return (*env)->NewStringUTF(env, url);
}

JNIEXPORT void JNICALL Java_com_quavotix_android_agent_JniUtils_jniAgentLog(
        JNIEnv *env, jclass clazz, jint level, jstring tag) {
    const char *t = tag == NULL ? NULL : (*env)->GetStringUTFChars(env, tag, NULL);
    fprintf(stderr, "sem_jni [%d] %s\n", (int) level, t == NULL ? "(null)" : t);
    fflush(stderr);
    if (t != NULL) {
        (*env)->ReleaseStringUTFChars(env, tag, t);
    }
}
