#include <jni.h>

/* The native side of www.yuge.uniplugin_printmodule.NativeLib. */
JNIEXPORT jstring JNICALL
Java_www_yuge_uniplugin_1printmodule_NativeLib_stringFromJNI(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "Hello from C");
}
