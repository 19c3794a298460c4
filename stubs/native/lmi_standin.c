/*
 * Stand-in for the native library behind com.mibevo.lmi (not in the repo): its JNI functions for the
 * Kotlin `external` declarations. Each call is recorded as one line (function, arguments, thread), which
 * lmi.standin.NativeCalls.take() hands back. A received camera frame is released, as the native side must.
 * Built by the Maven build (maven-antrun-plugin, gcc) into target/native/liblmi_standin.so.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static char calls[1 << 16];
static size_t used;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void record(JNIEnv *env, const char *fmt, ...) {
    char line[1024];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(line, sizeof line - 64, fmt, ap);
    va_end(ap);
    if (n < 0) return;
    if (n > (int) sizeof line - 64) n = sizeof line - 64;
    /* the calling thread's name */
    jclass tc = (*env)->FindClass(env, "java/lang/Thread");
    jobject t = (*env)->CallStaticObjectMethod(env, tc, (*env)->GetStaticMethodID(env, tc, "currentThread", "()Ljava/lang/Thread;"));
    jstring name = (*env)->CallObjectMethod(env, t, (*env)->GetMethodID(env, tc, "getName", "()Ljava/lang/String;"));
    const char *cname = (*env)->GetStringUTFChars(env, name, NULL);
    n += snprintf(line + n, sizeof line - n, " [%.40s]\n", cname);
    (*env)->ReleaseStringUTFChars(env, name, cname);
    pthread_mutex_lock(&lock);
    if (used + n < sizeof calls) { memcpy(calls + used, line, n); used += n; }
    pthread_mutex_unlock(&lock);
}

/* obj.toString() into buf, "null" for null */
static const char *str(JNIEnv *env, jobject obj, char *buf, size_t size) {
    if (obj == NULL) { snprintf(buf, size, "null"); return buf; }
    jclass oc = (*env)->FindClass(env, "java/lang/Object");
    jstring s = (*env)->CallObjectMethod(env, obj, (*env)->GetMethodID(env, oc, "toString", "()Ljava/lang/String;"));
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return buf;
}

static jint intGetter(JNIEnv *env, jobject obj, const char *name) {
    jclass c = (*env)->GetObjectClass(env, obj);
    return (*env)->CallIntMethod(env, obj, (*env)->GetMethodID(env, c, name, "()I"));
}

JNIEXPORT jstring JNICALL Java_lmi_standin_NativeCalls_take(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    calls[used] = 0;
    jstring s = (*env)->NewStringUTF(env, calls);
    used = 0;
    pthread_mutex_unlock(&lock);
    return s;
}

/* Scheduler */
JNIEXPORT void JNICALL Java_com_mibevo_lmi_Scheduler_onThreadCallback(JNIEnv *env, jobject o, jlong function, jlong userData) {
    record(env, "onThreadCallback(%lld, %lld)", (long long) function, (long long) userData);
}

/* ScreenManager: the pointer wrapper is a direct buffer around the native screen manager */
#define SCREEN(name) \
    JNIEXPORT void JNICALL Java_com_mibevo_lmi_ScreenManager_##name(JNIEnv *env, jobject o, jint id, jobject wrapper) { \
        record(env, #name "(%d, wrapper of %lld bytes)", id, (long long) (*env)->GetDirectBufferCapacity(env, wrapper)); \
    }
SCREEN(displayAdded)
SCREEN(displayRemoved)
SCREEN(displayChanged)
SCREEN(rotationChanged)

/* ui.Window */
JNIEXPORT void JNICALL Java_com_mibevo_lmi_ui_Window_notifySurfaceTextureAvailable(JNIEnv *env, jobject o, jint w, jint h) {
    record(env, "notifySurfaceTextureAvailable(%d, %d)", w, h);
}
JNIEXPORT void JNICALL Java_com_mibevo_lmi_ui_Window_notifySurfaceTextureDestroyed(JNIEnv *env, jobject o) {
    record(env, "notifySurfaceTextureDestroyed()");
}
JNIEXPORT void JNICALL Java_com_mibevo_lmi_ui_Window_notifySurfaceTextureSizeChanged(JNIEnv *env, jobject o, jint w, jint h) {
    record(env, "notifySurfaceTextureSizeChanged(%d, %d)", w, h);
}
JNIEXPORT void JNICALL Java_com_mibevo_lmi_ui_Window_notifyLayoutChanged(JNIEnv *env, jobject o, jint w, jint h, jint x, jint y) {
    record(env, "notifyLayoutChanged(%d, %d, %d, %d)", w, h, x, y);
}
JNIEXPORT void JNICALL Java_com_mibevo_lmi_ui_Window_notifyTouchEvent(JNIEnv *env, jobject o, jint id, jint action, jint x, jint y) {
    record(env, "notifyTouchEvent(%d, %d, %d, %d)", id, action, x, y);
}

/* audio.AudioCentral */
JNIEXPORT void JNICALL Java_com_mibevo_lmi_audio_AudioCentral_onAudioRouteChanged(JNIEnv *env, jobject o, jlong l, jobject route) {
    char buf[512];
    record(env, "onAudioRouteChanged(%lld, %s)", (long long) l, str(env, route, buf, sizeof buf));
}
JNIEXPORT void JNICALL Java_com_mibevo_lmi_audio_AudioCentral_onDevicesChanged(JNIEnv *env, jobject o, jlong l) {
    record(env, "onDevicesChanged(%lld)", (long long) l);
}

/* camera.VideoManager */
JNIEXPORT void JNICALL Java_com_mibevo_lmi_camera_VideoManager_nativeProcessAvailable(JNIEnv *env, jobject o, jlong h, jstring name, jboolean available) {
    char buf[256];
    record(env, "nativeProcessAvailable(%lld, %s, %d)", (long long) h, str(env, name, buf, sizeof buf), available);
}
JNIEXPORT void JNICALL Java_com_mibevo_lmi_camera_VideoManager_nativeProcessDeviceChange(JNIEnv *env, jobject o, jlong h) {
    record(env, "nativeProcessDeviceChange(%lld)", (long long) h);
}

/* camera.VideoRecorder */
JNIEXPORT void JNICALL Java_com_mibevo_lmi_camera_VideoRecorder_nativeNotifyDisconnected(JNIEnv *env, jobject o, jlong h) {
    record(env, "nativeNotifyDisconnected(%lld)", (long long) h);
}
JNIEXPORT void JNICALL Java_com_mibevo_lmi_camera_VideoRecorder_nativeNotifyError(JNIEnv *env, jobject o, jlong h, jstring error) {
    char buf[512];
    record(env, "nativeNotifyError(%lld, %s)", (long long) h, str(env, error, buf, sizeof buf));
}
JNIEXPORT void JNICALL Java_com_mibevo_lmi_camera_VideoRecorder_nativeFrameReceived(JNIEnv *env, jobject o, jlong h, jobject frame) {
    record(env, "nativeFrameReceived(%lld, %dx%d, orientation %d)", (long long) h,
           intGetter(env, frame, "getWidth"), intGetter(env, frame, "getHeight"), intGetter(env, frame, "getOrientation"));
    jclass c = (*env)->GetObjectClass(env, frame);
    (*env)->CallVoidMethod(env, frame, (*env)->GetMethodID(env, c, "release", "()V"));
}
