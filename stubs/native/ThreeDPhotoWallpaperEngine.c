/*
 * Stand-in for the 3D photo wallpaper engine, the native library "ThreeDPhotoWallpaperEngine"
 * that com.dorbebex.threedphotowallpaperengine.engine.WallpaperNativeLib loads: its entry and exit
 * points and the wallpaper image it is given, and the sub-windows of com.dorbebex.mage.MAGEEngineApi
 * (window caches with their own surfaces). It renders nothing: it prints each call, and when a
 * window's surface is created it answers "onSubSurfaceCreated" with that window's id. The MAGE
 * engine it runs on is the "mage-wallpaper" stand-in.
 */
#define ENGINE_NAME "3dphoto"
#include "engine-output.h"
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    int id;
} Window;

static Window *window(jlong cache) {
    return (Window *) (intptr_t) cache;
}

JNIEXPORT void JNICALL Java_com_dorbebex_threedphotowallpaperengine_engine_WallpaperNativeLib_entryPoint(JNIEnv *env,
        jclass type, jstring screenState) {
    const char *state = (*env)->GetStringUTFChars(env, screenState, NULL);
    say(env, "entryPoint %s", state);
    (*env)->ReleaseStringUTFChars(env, screenState, state);
}

JNIEXPORT void JNICALL Java_com_dorbebex_threedphotowallpaperengine_engine_WallpaperNativeLib_exitPoint(JNIEnv *env,
        jclass type) {
    say(env, "exitPoint");
}

JNIEXPORT jboolean JNICALL Java_com_dorbebex_threedphotowallpaperengine_engine_WallpaperNativeLib_saveWallpaper(
        JNIEnv *env, jclass type, jobject bitmap) {
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jint width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    jint height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    say(env, "saveWallpaper %dx%d", width, height);
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL Java_com_dorbebex_mage_MAGEEngineApi_createWindowCacheNative(JNIEnv *env, jobject thiz,
        jlong handle, jint windowId) {
    Window *w = calloc(1, sizeof(Window));
    w->id = windowId;
    say(env, "createWindowCache %d", windowId);
    return (jlong) (intptr_t) w;
}

JNIEXPORT void JNICALL Java_com_dorbebex_mage_MAGEEngineApi_destroyWindowCacheNative(JNIEnv *env, jobject thiz,
        jlong handle, jlong cache) {
    say(env, "destroyWindowCache %d", window(cache)->id);
    free(window(cache));
}

JNIEXPORT void JNICALL Java_com_dorbebex_mage_MAGEEngineApi_onWindowSurfaceCreatedNative(JNIEnv *env, jobject thiz,
        jlong handle, jlong cache, jobject surface) {
    char id[16];
    snprintf(id, sizeof(id), "%d", window(cache)->id);
    say(env, "windowSurfaceCreated %s", id);
    answer(env, thiz, "onSubSurfaceCreated", id);
}

JNIEXPORT void JNICALL Java_com_dorbebex_mage_MAGEEngineApi_onWindowSurfaceChangedNative(JNIEnv *env, jobject thiz,
        jlong handle, jlong cache, jobject surface, jint format, jint width, jint height) {
    say(env, "windowSurfaceChanged %d %dx%d", window(cache)->id, width, height);
}

JNIEXPORT void JNICALL Java_com_dorbebex_mage_MAGEEngineApi_onWindowSurfaceDestroyedNative(JNIEnv *env, jobject thiz,
        jlong handle, jlong cache) {
    say(env, "windowSurfaceDestroyed %d", window(cache)->id);
}

JNIEXPORT void JNICALL Java_com_dorbebex_mage_MAGEEngineApi_onWindowVisibilityChangedNative(JNIEnv *env,
        jobject thiz, jlong handle, jlong cache, jboolean visible) {
    say(env, "windowVisibilityChanged %d %s", window(cache)->id, visible ? "true" : "false");
}
