/*
 * Stand-in for the Grit engine's native library GWApp (libGWApp.so), which
 * com.calronex.gritmobile.GritPlayer loads and drives through its natives. It renders nothing:
 * it keeps the engine's state (running, surface, frame count, slow camera reset) and writes
 * what it is told to the device log (android.util.Log, tag "GWApp"), as a native engine writes
 * to logcat. Only the natives the Java code calls are here.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static jclass logClass;
static jmethodID logInfo;

/* What the engine was told, and how far it has drawn. */
static volatile int running;
static volatile int hasSurface;
static volatile long framesSinceStart;
static volatile int resetFramesLeft;
static jobject notifyListener;

static void say(JNIEnv *env, const char *format, ...) {
    char line[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jstring tag = (*env)->NewStringUTF(env, "GWApp");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, logClass, logInfo, tag, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, text);
}

/* A Java string as text for the log; "null" for a null string. */
static const char *chars(JNIEnv *env, jstring s) {
    return s == NULL ? "null" : (*env)->GetStringUTFChars(env, s, NULL);
}

static void release(JNIEnv *env, jstring s, const char *c) {
    if (s != NULL) {
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) {
        return JNI_ERR;
    }
    logClass = (*env)->NewGlobalRef(env, log);
    logInfo = (*env)->GetStaticMethodID(env, logClass, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    return JNI_VERSION_1_6;
}

/* Lifecycle and input */

JNIEXPORT void JNICALL Java_com_calronex_gritmobile_GritPlayer_nativeInit(JNIEnv *env, jobject thiz,
        jobject context, jstring internal, jstring external, jboolean direct, jobject assets) {
    running = 0;
    hasSurface = 0;
    resetFramesLeft = 0;
    const char *in = chars(env, internal), *ex = chars(env, external);
    say(env, "init internal=%s external=%s directAssets=%d", in, ex, direct);
    release(env, internal, in);
    release(env, external, ex);
}

JNIEXPORT void JNICALL Java_com_calronex_gritmobile_GritPlayer_nativeAndroidNotifyListener(JNIEnv *env,
        jobject thiz, jobject listener) {
    if (notifyListener != NULL) {
        (*env)->DeleteGlobalRef(env, notifyListener);
    }
    notifyListener = listener == NULL ? NULL : (*env)->NewGlobalRef(env, listener);
    say(env, "notify listener %s", listener == NULL ? "cleared" : "set");
}

JNIEXPORT void JNICALL Java_com_calronex_gritmobile_GritPlayer_nativeResume(JNIEnv *env, jobject thiz) {
    running = 1;
    framesSinceStart = 0;
    say(env, "resume");
}

JNIEXPORT jboolean JNICALL Java_com_calronex_gritmobile_GritPlayer_nativePause(JNIEnv *env, jobject thiz) {
    say(env, "pause after %ld frames", framesSinceStart);
    running = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_calronex_gritmobile_GritPlayer_nativeShouldQuit(JNIEnv *env, jobject thiz) {
    running = 0;
    say(env, "quit");
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_calronex_gritmobile_GritPlayer_nativeFocusChanged(JNIEnv *env, jobject thiz,
        jboolean focus) {
    say(env, "focus %d", focus);
}

JNIEXPORT void JNICALL Java_com_calronex_gritmobile_GritPlayer_nativeLowMemory(JNIEnv *env, jobject thiz) {
    say(env, "low memory");
}

JNIEXPORT jboolean JNICALL Java_com_calronex_gritmobile_GritPlayer_nativeInjectEvent(JNIEnv *env, jobject thiz,
        jobject event) {
    say(env, "input event");
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_calronex_gritmobile_GritPlayer_nativeSendMessageToEngine(JNIEnv *env,
        jobject thiz, jstring key, jstring argument) {
    const char *k = chars(env, key), *a = chars(env, argument);
    say(env, "message %s=%s", k, a);
    release(env, key, k);
    release(env, argument, a);
}

JNIEXPORT void JNICALL Java_com_calronex_gritmobile_GritPlayer_nativeSetAppStartTime(JNIEnv *env, jclass cls,
        jlong millis) {
    say(env, "app start time %lld ms", (long long) millis);
}

JNIEXPORT void JNICALL Java_com_calronex_gritmobile_GritPlayer_nativeSetAssetTime(JNIEnv *env, jclass cls,
        jlong millis) {
    say(env, "asset time %lld ms", (long long) millis);
}

JNIEXPORT void JNICALL Java_com_calronex_gritmobile_GritPlayer_nativeSetGyroscope(JNIEnv *env, jobject thiz,
        jfloat x, jfloat y, jfloat z) {
    say(env, "gyroscope %g,%g,%g", x, y, z);
}

JNIEXPORT void JNICALL Java_com_calronex_gritmobile_GritPlayer_nativeSetRotation(JNIEnv *env, jobject thiz,
        jint rotation) {
    say(env, "rotation %d", rotation);
}

JNIEXPORT void JNICALL Java_com_calronex_gritmobile_GritPlayer_nativeSetRotationVector(JNIEnv *env,
        jobject thiz, jfloatArray matrix) {
    jsize n = (*env)->GetArrayLength(env, matrix);
    say(env, "rotation matrix of %d values", n);
}

/* Surface and frames */

JNIEXPORT void JNICALL Java_com_calronex_gritmobile_GritPlayer_nativeRecreateGfxState(JNIEnv *env,
        jobject thiz, jint displayId, jobject surface) {
    hasSurface = surface != NULL;
    framesSinceStart = 0;
    say(env, "display %d surface %s", displayId, surface == NULL ? "lost" : "attached");
}

JNIEXPORT void JNICALL Java_com_calronex_gritmobile_GritPlayer_nativeSendSurfaceChangedEvent(JNIEnv *env,
        jobject thiz, jint orientation) {
    say(env, "surface changed, orientation %d", orientation);
}

/*
 * Draws one frame: the first frame after a resume or a new surface is logged. A running slow
 * camera reset counts down its frames and ends with "status"/"reset_end" to the player.
 */
JNIEXPORT jboolean JNICALL Java_com_calronex_gritmobile_GritPlayer_nativeRender(JNIEnv *env, jobject thiz) {
    if (!running || !hasSurface) {
        return JNI_TRUE;
    }
    if (++framesSinceStart == 1) {
        say(env, "render: drawing frames");
    }
    if (resetFramesLeft > 0 && --resetFramesLeft == 0) {
        say(env, "camera reset done");
        jclass player = (*env)->GetObjectClass(env, thiz);
        jmethodID receive = (*env)->GetMethodID(env, player, "receiveMessageFromNative",
                "(Ljava/lang/String;Ljava/lang/String;)V");
        jstring key = (*env)->NewStringUTF(env, "status");
        jstring command = (*env)->NewStringUTF(env, "reset_end");
        (*env)->CallVoidMethod(env, thiz, receive, key, command);
        (*env)->DeleteLocalRef(env, key);
        (*env)->DeleteLocalRef(env, command);
        (*env)->DeleteLocalRef(env, player);
    }
    return JNI_TRUE;
}

/* The wallpaper scene */

JNIEXPORT void JNICALL Java_com_calronex_gritmobile_GritPlayer_nativeLoadWallpaperTextures(JNIEnv *env,
        jobject thiz, jstring t0, jstring t1, jstring t2, jstring t3, jstring t4, jstring t5) {
    jstring in[6] = {t0, t1, t2, t3, t4, t5};
    const char *c[6];
    for (int i = 0; i < 6; i++) {
        c[i] = chars(env, in[i]);
    }
    say(env, "textures [%s] [%s] [%s] [%s] [%s] [%s]", c[0], c[1], c[2], c[3], c[4], c[5]);
    for (int i = 0; i < 6; i++) {
        release(env, in[i], c[i]);
    }
}

JNIEXPORT void JNICALL Java_com_calronex_gritmobile_GritPlayer_nativeSetWallpaperCamera(JNIEnv *env,
        jobject thiz, jfloat fov, jfloat x, jfloat y, jfloat z) {
    say(env, "camera fov %g at %g,%g,%g", fov, x, y, z);
}

JNIEXPORT void JNICALL Java_com_calronex_gritmobile_GritPlayer_nativeSetWallpaperCameraType(JNIEnv *env,
        jobject thiz, jint type) {
    say(env, "camera type %d", type);
}

JNIEXPORT void JNICALL Java_com_calronex_gritmobile_GritPlayer_nativeSetWallpaperMultiplier(JNIEnv *env,
        jobject thiz, jfloat multiplier, jfloat rotateCenter) {
    say(env, "camera multiplier %g, rotate center %g", multiplier, rotateCenter);
}

JNIEXPORT void JNICALL Java_com_calronex_gritmobile_GritPlayer_nativeSetWallpaperName(JNIEnv *env,
        jobject thiz, jbyte name) {
    say(env, "wallpaper name %d", name);
}

JNIEXPORT void JNICALL Java_com_calronex_gritmobile_GritPlayer_nativeSetRenderpass(JNIEnv *env, jobject thiz,
        jint settings) {
    say(env, "render pass %d", settings);
}

JNIEXPORT void JNICALL Java_com_calronex_gritmobile_GritPlayer_nativeSetBackgroundColor(JNIEnv *env,
        jobject thiz, jint r, jint g, jint b) {
    say(env, "background color %d,%d,%d", r, g, b);
}

JNIEXPORT void JNICALL Java_com_calronex_gritmobile_GritPlayer_nativeSetViewPort(JNIEnv *env, jobject thiz,
        jfloat width, jfloat height) {
    say(env, "viewport %gx%g", width, height);
}

JNIEXPORT void JNICALL Java_com_calronex_gritmobile_GritPlayer_nativeSetViewPortClip(JNIEnv *env,
        jobject thiz, jfloatArray clip) {
    jsize n = (*env)->GetArrayLength(env, clip);
    jfloat *v = (*env)->GetFloatArrayElements(env, clip, NULL);
    char text[512];
    int at = 0;
    for (jsize i = 0; i < n && at < (int) sizeof text - 32; i++) {
        at += snprintf(text + at, sizeof text - at, i == 0 ? "%g" : ",%g", v[i]);
    }
    text[at] = '\0';
    (*env)->ReleaseFloatArrayElements(env, clip, v, JNI_ABORT);
    say(env, "viewport clip %s", text);
}

JNIEXPORT void JNICALL Java_com_calronex_gritmobile_GritPlayer_nativeSwitchWallpaperMode(JNIEnv *env,
        jobject thiz, jint mode) {
    say(env, "wallpaper mode %d", mode);
}

JNIEXPORT void JNICALL Java_com_calronex_gritmobile_GritPlayer_nativeResetWallpaperCameraSlow(JNIEnv *env,
        jobject thiz, jint frames) {
    resetFramesLeft = frames;
    say(env, frames > 0 ? "camera reset over %d frames" : "camera reset stopped", frames);
}

JNIEXPORT void JNICALL Java_com_calronex_gritmobile_GritPlayer_nativeReloadWallpaperImp(JNIEnv *env,
        jobject thiz) {
    framesSinceStart = 0;
    say(env, "reload wallpaper");
}
