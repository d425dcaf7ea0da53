/*
 * Stand-in for the game's native library (the Cocos2d-x engine and game code, not rebuilt here).
 * BaseGame.initGameEnv loads it with System.loadLibrary("obravan"); Java declares no native method,
 * so the library only has to load.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}
