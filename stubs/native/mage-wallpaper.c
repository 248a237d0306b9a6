/*
 * Stand-in for the MAGE wallpaper engine, the native library "mage-wallpaper" that
 * com.dorbebex.mage.wallpaper.WallpaperNativeLib loads and the app meta-data android.app.lib_name
 * names for com.dorbebex.mage.VFXEngineApi. It renders nothing: it prints each call and message
 * it receives, answers "engine-onInit" when its surface is created, and on each tick (one frame,
 * which prints nothing itself) hands the Java side's queued messages on (onNativeEngineUpdated),
 * as the engine's render loop does.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>

typedef struct {
    jobject api;
    double lastTick;
} Engine;

/*
 * Prints "[mage] ..." through Java's System.out, so that the line keeps its place among the app's
 * own output (a test runner may take the JVM's standard output for itself).
 */
static void say(JNIEnv *env, const char *format, ...) {
    char text[1024];
    va_list args;
    va_start(args, format);
    int used = snprintf(text, sizeof(text), "[mage] ");
    vsnprintf(text + used, sizeof(text) - used, format, args);
    va_end(args);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, text));
}

static double now(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static Engine *engine(jlong handle) {
    return (Engine *) (intptr_t) handle;
}

static void callJava(JNIEnv *env, jlong handle, const char *name, const char *signature, ...) {
    Engine *e = engine(handle);
    if (e == NULL) {
        return;
    }
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, e->api), name, signature);
    if (method == NULL) {
        return;
    }
    va_list args;
    va_start(args, signature);
    (*env)->CallVoidMethodV(env, e->api, method, args);
    va_end(args);
}

/* Prints "name key=value" for a Java string pair. */
static void sayPair(JNIEnv *env, const char *name, jstring key, jstring value) {
    const char *k = key ? (*env)->GetStringUTFChars(env, key, NULL) : NULL;
    const char *v = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    say(env, "%s %s=%s", name, k ? k : "null", v ? v : "null");
    if (k) {
        (*env)->ReleaseStringUTFChars(env, key, k);
    }
    if (v) {
        (*env)->ReleaseStringUTFChars(env, value, v);
    }
}

static void sayPointers(JNIEnv *env, const char *name, jintArray ids, jfloatArray xs, jfloatArray ys) {
    jsize count = (*env)->GetArrayLength(env, ids);
    jint *i = (*env)->GetIntArrayElements(env, ids, NULL);
    jfloat *x = (*env)->GetFloatArrayElements(env, xs, NULL);
    jfloat *y = (*env)->GetFloatArrayElements(env, ys, NULL);
    char text[512];
    int used = 0;
    for (jsize n = 0; n < count && used < (int) sizeof(text) - 64; n++) {
        used += snprintf(text + used, sizeof(text) - used, " %d:%.1f,%.1f", i[n], x[n], y[n]);
    }
    text[used] = '\0';
    say(env, "%s%s", name, text);
    (*env)->ReleaseIntArrayElements(env, ids, i, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, xs, x, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, ys, y, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_dorbebex_mage_wallpaper_WallpaperNativeLib_entryPoint(JNIEnv *env, jclass type) {
    say(env, "entryPoint");
}

JNIEXPORT void JNICALL Java_com_dorbebex_mage_wallpaper_WallpaperNativeLib_exitPoint(JNIEnv *env, jclass type) {
    say(env, "exitPoint");
}

JNIEXPORT jlong JNICALL Java_com_dorbebex_mage_VFXEngineApi_loadNativeCode(JNIEnv *env, jobject thiz,
        jobject context, jobject assets, jstring filesDir, jstring obbDir, jstring externalFilesDir) {
    Engine *e = calloc(1, sizeof(Engine));
    e->api = (*env)->NewGlobalRef(env, thiz);
    e->lastTick = now();
    say(env, "loadNativeCode");
    return (jlong) (intptr_t) e;
}

JNIEXPORT void JNICALL Java_com_dorbebex_mage_VFXEngineApi_unloadNativeCode(JNIEnv *env, jobject thiz, jlong handle) {
    say(env, "unloadNativeCode");
    Engine *e = engine(handle);
    if (e != NULL) {
        (*env)->DeleteGlobalRef(env, e->api);
        free(e);
    }
}

/* The engine's calls that carry nothing but their name, a point, or the pointers of a gesture. */
#define CALL(method, name) \
    JNIEXPORT void JNICALL Java_com_dorbebex_mage_VFXEngineApi_##method(JNIEnv *env, jobject thiz, jlong handle) { \
        say(env, name); \
    }
#define POINT(method, name) \
    JNIEXPORT void JNICALL Java_com_dorbebex_mage_VFXEngineApi_##method(JNIEnv *env, jobject thiz, jlong handle, \
            jint id, jfloat x, jfloat y) { \
        say(env, name " %d:%.1f,%.1f", id, x, y); \
    }
#define POINTERS(method, name) \
    JNIEXPORT void JNICALL Java_com_dorbebex_mage_VFXEngineApi_##method(JNIEnv *env, jobject thiz, jlong handle, \
            jintArray ids, jfloatArray xs, jfloatArray ys) { \
        sayPointers(env, name, ids, xs, ys); \
    }

CALL(onStartNative, "onStart")
CALL(onResumeNative, "onResume")
CALL(onPauseNative, "onPause")
CALL(onStopNative, "onStop")
CALL(onSurfaceDestroyedNative, "surfaceDestroyed")
CALL(onConfigurationChangedNative, "configurationChanged")
CALL(onAttachToWindowNative, "attachToWindow")
CALL(onDetachedFromWindowNative, "detachedFromWindow")
POINT(handleActionDownNative, "actionDown")
POINT(handleActionUpNative, "actionUp")
POINTERS(handleActionMoveNative, "actionMove")
POINTERS(handleActionCancelNative, "actionCancel")

/* One frame of the render loop: the messages queued since the last frame reach the engine. */
JNIEXPORT void JNICALL Java_com_dorbebex_mage_VFXEngineApi_onTickNative(JNIEnv *env, jobject thiz, jlong handle) {
    Engine *e = engine(handle);
    if (e == NULL) {
        return;
    }
    double t = now();
    float delta = (float) (t - e->lastTick);
    e->lastTick = t;
    callJava(env, handle, "onNativeEngineUpdated", "(F)V", delta);
}

JNIEXPORT void JNICALL Java_com_dorbebex_mage_VFXEngineApi_onSurfaceCreatedNative(JNIEnv *env, jobject thiz,
        jlong handle, jobject surface) {
    say(env, "surfaceCreated");
    callJava(env, handle, "onNativeMessage", "(Ljava/lang/String;Ljava/lang/String;)V",
            (*env)->NewStringUTF(env, "engine-onInit"), (*env)->NewStringUTF(env, ""));
}

JNIEXPORT void JNICALL Java_com_dorbebex_mage_VFXEngineApi_onSurfaceChangedNative(JNIEnv *env, jobject thiz,
        jlong handle, jobject surface, jint format, jint width, jint height) {
    say(env, "surfaceChanged %dx%d", width, height);
}

JNIEXPORT void JNICALL Java_com_dorbebex_mage_VFXEngineApi_onSurfaceRedrawNeededNative(JNIEnv *env, jobject thiz,
        jlong handle, jobject surface) {
    say(env, "surfaceRedrawNeeded");
}

JNIEXPORT void JNICALL Java_com_dorbebex_mage_VFXEngineApi_onWindowFocusChangedNative(JNIEnv *env, jobject thiz,
        jlong handle, jboolean focus) {
    say(env, "windowFocusChanged %s", focus ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_dorbebex_mage_VFXEngineApi_sendMsgToNative(JNIEnv *env, jobject thiz,
        jlong handle, jstring key, jstring value) {
    sayPair(env, "message", key, value);
}

JNIEXPORT void JNICALL Java_com_dorbebex_mage_VFXEngineApi_sendMsgToNativeFloatArray(JNIEnv *env, jobject thiz,
        jlong handle, jstring key, jfloatArray value) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    jsize count = value ? (*env)->GetArrayLength(env, value) : 0;
    say(env, "message %s=float[%d]", k, count);
    (*env)->ReleaseStringUTFChars(env, key, k);
}

JNIEXPORT void JNICALL Java_com_dorbebex_mage_VFXEngineApi_sendMsgToNativeByteArray(JNIEnv *env, jobject thiz,
        jlong handle, jbyteArray value) {
    say(env, "message byte[%d]", value ? (*env)->GetArrayLength(env, value) : 0);
}

JNIEXPORT void JNICALL Java_com_dorbebex_mage_VFXEngineApi_onAdbCmd(JNIEnv *env, jobject thiz,
        jlong handle, jstring key, jstring value) {
    sayPair(env, "adbCmd", key, value);
}
