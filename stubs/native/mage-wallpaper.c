/*
 * Stand-in for the MAGE engine, the native library "mage-wallpaper" that
 * com.dorbebex.mage.wallpaper.WallpaperNativeLib loads and the app meta-data android.app.lib_name
 * names for com.dorbebex.mage.VFXEngineApi (and MAGEEngineApi, which extends it). It renders
 * nothing: it prints each call and message it receives and plays the scene its settings name
 * (the meta-data "mage.configs.magesettings.path", asked of the Java side when loaded):
 * - none, the pool wallpaper: it answers "engine-onInit" once its surface is created;
 * - a settings file, the spatial (3D photo) scene: it answers "onInit" once its surface is
 *   created, and "createFinish" (scene 0) on the "PluginFilePath" message ("PATH,STATE") and on
 *   each "ChangeLayout" after it, or "lossAssets" while PATH is no folder.
 * On each tick (one frame, which prints nothing itself) it first gives the init answer due since
 * a surface was created, then hands the Java side's queued messages on (onNativeEngineUpdated),
 * as the engine's render loop does.
 */
#define ENGINE_NAME "mage"
#include "engine-output.h"
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

typedef struct {
    jobject api;
    double lastTick;
    int spatial;
    int initDue;
    char pluginFolder[1024];
} Engine;

static double now(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static Engine *engine(jlong handle) {
    return (Engine *) (intptr_t) handle;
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
    jmethodID meta = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "getApplicationMetaString",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring settings = (jstring) (*env)->CallObjectMethod(env, thiz, meta,
            (*env)->NewStringUTF(env, "mage.configs.magesettings.path"));
    const char *path = settings ? (*env)->GetStringUTFChars(env, settings, NULL) : NULL;
    e->spatial = path != NULL && path[0] != '\0';
    if (e->spatial) {
        say(env, "loadNativeCode settings=%s", path);
    } else {
        say(env, "loadNativeCode");
    }
    if (path) {
        (*env)->ReleaseStringUTFChars(env, settings, path);
    }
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
    if (e->initDue) {
        e->initDue = 0;
        answer(env, e->api, e->spatial ? "onInit" : "engine-onInit", "");
    }
    (*env)->CallVoidMethod(env, e->api,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, e->api), "onNativeEngineUpdated", "(F)V"), delta);
}

JNIEXPORT void JNICALL Java_com_dorbebex_mage_VFXEngineApi_onSurfaceCreatedNative(JNIEnv *env, jobject thiz,
        jlong handle, jobject surface) {
    say(env, "surfaceCreated");
    Engine *e = engine(handle);
    if (e != NULL) {
        e->initDue = 1;
    }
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
    Engine *e = engine(handle);
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    int pluginPath = e->spatial && strcmp(k, "PluginFilePath") == 0 && value != NULL;
    int layout = e->spatial && strcmp(k, "ChangeLayout") == 0;
    (*env)->ReleaseStringUTFChars(env, key, k);
    if (pluginPath) {
        const char *v = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(e->pluginFolder, sizeof(e->pluginFolder), "%.*s", (int) strcspn(v, ","), v);
        (*env)->ReleaseStringUTFChars(env, value, v);
    }
    if (pluginPath || layout) {
        struct stat info;
        if (stat(e->pluginFolder, &info) == 0 && S_ISDIR(info.st_mode)) {
            answer(env, e->api, "createFinish", "0");
        } else {
            answer(env, e->api, "lossAssets", e->pluginFolder);
        }
    }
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
