/*
 * Stand-in for the game engine, the native library libnorveNorAndroid, which can't be had here.
 * It holds no game: each JNI function that the Java code calls logs its name and arguments through
 * android.util.Log with the tag "engine", so a run can read what the engine was told. The cloud
 * save remembers the last id it saved, so that a restore can find it.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#include "norveNor_dqActivity.h"
#include "norveNor_CHttpAccess.h"

static char saved_id[256];

static void engine_log(JNIEnv *env, const char *format, ...)
{
	char message[1024];
	va_list args;
	jclass log;

	va_start(args, format);
	vsnprintf(message, sizeof(message), format, args);
	va_end(args);
	log = (*env)->FindClass(env, "android/util/Log");
	if (log == NULL) {
		return;
	}
	(*env)->CallStaticIntMethod(env, log,
			(*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I"),
			(*env)->NewStringUTF(env, "engine"), (*env)->NewStringUTF(env, message));
}

/* Copies a Java string into buffer; null stands as "null". */
static const char *text(JNIEnv *env, jstring value, char *buffer, size_t size)
{
	const char *chars;

	if (value == NULL) {
		return "null";
	}
	chars = (*env)->GetStringUTFChars(env, value, NULL);
	snprintf(buffer, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
	return buffer;
}

JNIEXPORT jint JNICALL Java_norveNor_dqActivity_SaveDataToQuanemex(JNIEnv *env, jclass cls, jstring id)
{
	char buffer[256];
	const char *value = text(env, id, buffer, sizeof(buffer));
	jint result = (id != NULL && value[0] != '\0') ? 1 : 0;

	if (result == 1) {
		snprintf(saved_id, sizeof(saved_id), "%s", value);
	}
	engine_log(env, "SaveDataToQuanemex %s -> %d", value, result);
	return result;
}

JNIEXPORT jint JNICALL Java_norveNor_dqActivity_RestoreDataFromQuanemex(JNIEnv *env, jclass cls, jstring id)
{
	char buffer[256];
	const char *value = text(env, id, buffer, sizeof(buffer));
	jint result = 0;

	if (id != NULL && value[0] != '\0') {
		result = strcmp(value, saved_id) == 0 ? 1 : -1;
	}
	engine_log(env, "RestoreDataFromQuanemex %s -> %d", value, result);
	return result;
}

JNIEXPORT void JNICALL Java_norveNor_dqActivity_PutGameId(JNIEnv *env, jclass cls, jstring id)
{
	char buffer[256];

	engine_log(env, "PutGameId %s", text(env, id, buffer, sizeof(buffer)));
}

JNIEXPORT void JNICALL Java_norveNor_dqActivity_onPurchasedSuccess(JNIEnv *env, jobject self, jstring productId,
		jstring developerPayload, jstring orderId, jstring currency)
{
	char a[256], b[512], c[256], d[256];

	engine_log(env, "onPurchasedSuccess %s %s %s %s", text(env, productId, a, sizeof(a)),
			text(env, developerPayload, b, sizeof(b)), text(env, orderId, c, sizeof(c)),
			text(env, currency, d, sizeof(d)));
}

JNIEXPORT void JNICALL Java_norveNor_dqActivity_onPurchasedFailed(JNIEnv *env, jobject self)
{
	engine_log(env, "onPurchasedFailed");
}

JNIEXPORT void JNICALL Java_norveNor_dqActivity_onPurchasedFlowed(JNIEnv *env, jobject self)
{
	engine_log(env, "onPurchasedFlowed");
}

JNIEXPORT void JNICALL Java_norveNor_dqActivity_endActivity(JNIEnv *env, jobject self)
{
	engine_log(env, "endActivity");
}

JNIEXPORT void JNICALL Java_norveNor_dqActivity_onApplicationEnd(JNIEnv *env, jobject self)
{
	engine_log(env, "onApplicationEnd");
}

JNIEXPORT void JNICALL Java_norveNor_dqActivity_onApplicationGainedFocus(JNIEnv *env, jobject self)
{
	engine_log(env, "onApplicationGainedFocus");
}

JNIEXPORT void JNICALL Java_norveNor_dqActivity_onApplicationLostFocus(JNIEnv *env, jobject self)
{
	engine_log(env, "onApplicationLostFocus");
}

JNIEXPORT void JNICALL Java_norveNor_dqActivity_onNdkSurfaceCreated(JNIEnv *env, jobject self)
{
	engine_log(env, "onNdkSurfaceCreated");
}

JNIEXPORT void JNICALL Java_norveNor_dqActivity_onNdkSurfaceChanged(JNIEnv *env, jobject self, jint width, jint height)
{
	engine_log(env, "onNdkSurfaceChanged %d %d", width, height);
}

JNIEXPORT void JNICALL Java_norveNor_dqActivity_onNdkSurfaceDrawFrame(JNIEnv *env, jobject self)
{
	engine_log(env, "onNdkSurfaceDrawFrame");
}

JNIEXPORT void JNICALL Java_norveNor_dqActivity_onTouchesBegan(JNIEnv *env, jobject self, jint id, jfloat x, jfloat y)
{
	engine_log(env, "onTouchesBegan %d %.1f %.1f", id, x, y);
}

JNIEXPORT void JNICALL Java_norveNor_dqActivity_onTouchesMoved(JNIEnv *env, jobject self, jint id, jfloat x, jfloat y)
{
	engine_log(env, "onTouchesMoved %d %.1f %.1f", id, x, y);
}

JNIEXPORT void JNICALL Java_norveNor_dqActivity_onTouchesEnded(JNIEnv *env, jobject self, jint id, jfloat x, jfloat y)
{
	engine_log(env, "onTouchesEnded %d %.1f %.1f", id, x, y);
}

JNIEXPORT void JNICALL Java_norveNor_CHttpAccess_onHttpConnectionFinished(JNIEnv *env, jobject self, jint id, jstring result)
{
	char buffer[768];

	engine_log(env, "onHttpConnectionFinished %d %s", id, text(env, result, buffer, sizeof(buffer)));
}
