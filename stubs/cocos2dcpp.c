/* Stand-in for the cocos2d-x game library libcocos2dcpp (not rebuilt): playGame prints what the
   room asks it to animate. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_bratetix_iuandroid_lys_KTVActivity_playGame(JNIEnv *env, jclass cls,
		jint type, jstring params) {
	const char *json = (*env)->GetStringUTFChars(env, params, NULL);
	printf("playGame %d %s\n", (int) type, json);
	fflush(stdout);
	(*env)->ReleaseStringUTFChars(env, params, json);
}
