/*
 * Stand-in for the game engine, libundersky.so, which is a whole game and renderer and is not
 * rebuilt here. Each native method that the Java side calls writes one line, its name and its
 * arguments, through android.util.Log under the tag "UnderskyEngine", so a run or a test reads
 * what the game received.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void logLine(JNIEnv *env, const char *format, ...)
{
	va_list args;
	va_start(args, format);
	int length = vsnprintf(NULL, 0, format, args);
	va_end(args);
	char *text = malloc(length + 1);
	va_start(args, format);
	vsnprintf(text, length + 1, format, args);
	va_end(args);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "UnderskyEngine");
	jstring message = (*env)->NewStringUTF(env, text);
	(*env)->CallStaticIntMethod(env, log, info, tag, message);
	(*env)->DeleteLocalRef(env, message);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
	free(text);
}

static void logString(JNIEnv *env, const char *name, jstring value)
{
	const char *text = (*env)->GetStringUTFChars(env, value, NULL);
	logLine(env, "%s(\"%s\")", name, text);
	(*env)->ReleaseStringUTFChars(env, value, text);
}

#define JAVA(cls, name) JNIEXPORT void JNICALL Java_com_quarovio_undersky_##cls##_##name
#define STRING_CALLBACK(cls, name) \
	JAVA(cls, name)(JNIEnv *env, jobject self, jstring value) { logString(env, #name, value); }

JNIEXPORT jboolean JNICALL Java_com_quarovio_undersky_MainActivity_nativeInit(JNIEnv *env, jobject self,
	jstring packagePath, jstring scriptPath, jstring savePath, jfloat width, jfloat height)
{
	const char *package = (*env)->GetStringUTFChars(env, packagePath, NULL);
	const char *script = (*env)->GetStringUTFChars(env, scriptPath, NULL);
	const char *save = (*env)->GetStringUTFChars(env, savePath, NULL);
	logLine(env, "nativeInit(\"%s\", \"%s\", \"%s\", %.1f, %.1f)", package, script, save, width, height);
	(*env)->ReleaseStringUTFChars(env, savePath, save);
	(*env)->ReleaseStringUTFChars(env, scriptPath, script);
	(*env)->ReleaseStringUTFChars(env, packagePath, package);
	return JNI_TRUE;
}

JAVA(MainActivity, nativeDeinit)(JNIEnv *env, jobject self) { logLine(env, "nativeDeinit()"); }
JAVA(MainActivity, nativeResume)(JNIEnv *env, jobject self) { logLine(env, "nativeResume()"); }
JAVA(MainActivity, nativePause)(JNIEnv *env, jobject self) { logLine(env, "nativePause()"); }

JAVA(MainActivity, nativeSetSurface)(JNIEnv *env, jobject self, jobject surface)
{
	logLine(env, "nativeSetSurface(%s)", surface == NULL ? "null" : "surface");
}

JNIEXPORT jboolean JNICALL Java_com_quarovio_undersky_MainActivity_nativeHandleKey(JNIEnv *env, jobject self,
	jint key, jboolean isPressed)
{
	logLine(env, "nativeHandleKey(%d, %s)", key, isPressed ? "true" : "false");
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_quarovio_undersky_MainActivity_nativeHandleTouch(JNIEnv *env, jobject self,
	jfloat x, jfloat y, jint action, jint id)
{
	logLine(env, "nativeHandleTouch(%.1f, %.1f, %d, %d)", x, y, action, id);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_quarovio_undersky_MainActivity_nativeHandleMultiTouch(JNIEnv *env,
	jobject self, jfloatArray xs, jfloatArray ys, jint action, jint size, jint id)
{
	jfloat *x = (*env)->GetFloatArrayElements(env, xs, NULL);
	jfloat *y = (*env)->GetFloatArrayElements(env, ys, NULL);
	char points[512] = "";
	int used = 0;
	for (int i = 0; i < size && i < (*env)->GetArrayLength(env, xs) && used < 400; i++)
	{
		used += snprintf(points + used, sizeof(points) - used, "%s%.1f %.1f", i ? ", " : "", x[i], y[i]);
	}
	logLine(env, "nativeHandleMultiTouch([%s], %d, %d, %d)", points, action, size, id);
	(*env)->ReleaseFloatArrayElements(env, ys, y, JNI_ABORT);
	(*env)->ReleaseFloatArrayElements(env, xs, x, JNI_ABORT);
	return JNI_TRUE;
}

STRING_CALLBACK(BillingManager, onSetupCompleted)
STRING_CALLBACK(BillingManager, onGotInventory)
STRING_CALLBACK(BillingManager, onPurchaseFinished)
STRING_CALLBACK(BillingManager, onConsumeFinished)
STRING_CALLBACK(FacebookManager, onLoginCompleted)
STRING_CALLBACK(FacebookManager, onLogoutCompleted)
STRING_CALLBACK(FacebookManager, onPostFeedCompleted)
STRING_CALLBACK(PlayhavenManager, onSuccess)
STRING_CALLBACK(PlayhavenManager, onFail)
STRING_CALLBACK(PlayhavenManager, onContentReceived)
