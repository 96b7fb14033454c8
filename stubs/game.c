/*
 * Stand-in for the native game (libgame, C++ on Cocos2d-x; a host, not in this project): only the four natives
 * that the Java side declares. The own id and the params string come from the Java system properties
 * game.ownId and game.params (osType|userAgentFile|baseUrl|confPath|createPath|deletePath), set by the start
 * and the tests; setPauseFlag and setDelete are logged through android.util.Log under the tag "game".
 */
#include <jni.h>
#include <stdlib.h>

static jstring property(JNIEnv *env, const char *name)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
		"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	return (jstring)(*env)->CallStaticObjectMethod(env, system, get,
		(*env)->NewStringUTF(env, name), (*env)->NewStringUTF(env, ""));
}

static void logGame(JNIEnv *env, const char *msg)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "game"), (*env)->NewStringUTF(env, msg));
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_googleplay_1mazoku_Mazoku_setPauseFlag(JNIEnv *env, jobject self)
{
	logGame(env, "setPauseFlag");
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_googleplay_1mazoku_Mazoku_setDelete(JNIEnv *env, jclass cls)
{
	logGame(env, "setDelete");
}

JNIEXPORT jlong JNICALL Java_jp_ne_obbelor_alml_AlmlManager_nativeGetOwnId(JNIEnv *env, jobject self)
{
	jstring value = property(env, "game.ownId");
	const char *text = (*env)->GetStringUTFChars(env, value, NULL);
	jlong ownId = strtoll(text, NULL, 10);
	(*env)->ReleaseStringUTFChars(env, value, text);
	return ownId;
}

JNIEXPORT jstring JNICALL Java_jp_ne_obbelor_alml_AlmlManager_nativeGetParamsWithString(JNIEnv *env, jobject self)
{
	return property(env, "game.params");
}
