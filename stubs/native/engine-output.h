/*
 * Shared by the native engine stand-ins: how they print what they receive and how they answer the
 * Java engine API. Define ENGINE_NAME before including it.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

/*
 * Prints "[ENGINE_NAME] ..." through Java's System.out, so that the line keeps its place among
 * the app's own output (a test runner may take the JVM's standard output for itself).
 */
static void say(JNIEnv *env, const char *format, ...) {
    char text[1024];
    va_list args;
    va_start(args, format);
    int used = snprintf(text, sizeof(text), "[" ENGINE_NAME "] ");
    vsnprintf(text + used, sizeof(text) - used, format, args);
    va_end(args);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, text));
}

/* Answers the engine API object with an engine message (its onNativeMessage). */
static void answer(JNIEnv *env, jobject api, const char *key, const char *value) {
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, api), "onNativeMessage",
            "(Ljava/lang/String;Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, api, method, (*env)->NewStringUTF(env, key), (*env)->NewStringUTF(env, value));
}
