/*
 * Stand-in for libSDL (the SDL 1.x/2.x Android platform layer of the arcade engine): it opens the
 * GL context and the audio device through the Java callbacks SDLSurface.createGLContext and
 * SDLAudio.init/start, feeds the audio track from nativeRunAudioThread and closes both on exit.
 * The emulation itself (frames, pads, states) is the stand-in core in arcade.c.
 * On a host without EGL (a plain JVM under Robolectric, where EGLContext.getEGL() throws a
 * LinkageError that initEGL does not catch) the renderer draws in software: the exception is
 * cleared and SDLSurface.mEGLSurface is set to an empty EGLSurfaceImpl, so SDLThread's wait for
 * the EGL surface ends.
 */
#include <jni.h>
#include <unistd.h>

static volatile int audio_open;
static volatile int audio_paused;
static jobject audio_buffer;
static int audio_rate;

static int no_egl_surface(JNIEnv *env)
{
	jthrowable e = (*env)->ExceptionOccurred(env);
	(*env)->ExceptionClear(env);
	if (!(*env)->IsInstanceOf(env, e, (*env)->FindClass(env, "java/lang/LinkageError"))) {
		(*env)->Throw(env, e);
		return 0;
	}
	jclass act = (*env)->FindClass(env, "com/symera/tiemu/activity/ArcadeActivity");
	jobject view = (*env)->GetStaticObjectField(env, act, (*env)->GetStaticFieldID(env, act,
			"surfaceView", "Lcom/symera/tiemu/sdl/SDLSurface;"));
	jclass impl = (*env)->FindClass(env, "com/google/android/gles_jni/EGLSurfaceImpl");
	jobject surface = (*env)->NewObject(env, impl, (*env)->GetMethodID(env, impl, "<init>", "()V"));
	(*env)->SetObjectField(env, view, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, view),
			"mEGLSurface", "Ljavax/microedition/khronos/egl/EGLSurface;"), surface);
	return 1;
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_sdl_SDLJni_nativeInitWithArgs(JNIEnv *env, jclass cls, jobjectArray args)
{
	jclass surface = (*env)->FindClass(env, "com/symera/tiemu/sdl/SDLSurface");
	jboolean gl = (*env)->CallStaticBooleanMethod(env, surface,
			(*env)->GetStaticMethodID(env, surface, "createGLContext", "(II)Z"), 2, 0);
	if ((*env)->ExceptionCheck(env))
		gl = no_egl_surface(env);
	if (!gl)
		return;

	jclass audio = (*env)->FindClass(env, "com/symera/tiemu/sdl/SDLAudio");
	audio_rate = 22050;
	jobject buffer = (*env)->CallStaticObjectMethod(env, audio,
			(*env)->GetStaticMethodID(env, audio, "init", "(IZZI)Ljava/lang/Object;"), audio_rate, JNI_TRUE, JNI_TRUE, 1024);
	if ((*env)->ExceptionCheck(env))
		return;
	audio_buffer = (*env)->NewGlobalRef(env, buffer);
	audio_paused = 0;
	audio_open = 1;
	(*env)->CallStaticVoidMethod(env, audio, (*env)->GetStaticMethodID(env, audio, "start", "()V"));
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_sdl_SDLJni_onNativeResize(JNIEnv *env, jclass cls, jint width, jint height, jint format)
{
	/* the software renderer has no window size of its own */
}

/* The core makes no sound, so the device is fed silence (the zeroed buffer) in real time. */
JNIEXPORT void JNICALL Java_com_symera_tiemu_sdl_SDLJni_nativeRunAudioThread(JNIEnv *env, jclass cls)
{
	jclass audio = (*env)->FindClass(env, "com/symera/tiemu/sdl/SDLAudio");
	jmethodID write = (*env)->GetStaticMethodID(env, audio, "writeShortBuffer", "([S)V");
	while (audio_open) {
		jsize samples = (*env)->GetArrayLength(env, audio_buffer);
		if (!audio_paused) {
			(*env)->CallStaticVoidMethod(env, audio, write, audio_buffer);
			if ((*env)->ExceptionCheck(env))
				return;
		}
		usleep(samples / 2 * 1000000LL / audio_rate);
	}
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_sdl_SDLJni_audioPause(JNIEnv *env, jclass cls)
{
	audio_paused = 1;
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_sdl_SDLJni_audioResume(JNIEnv *env, jclass cls)
{
	audio_paused = 0;
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_sdl_SDLJni_nativeExitEmu(JNIEnv *env, jclass cls)
{
	if (!audio_open)
		return;
	audio_open = 0;
	jclass audio = (*env)->FindClass(env, "com/symera/tiemu/sdl/SDLAudio");
	(*env)->CallStaticVoidMethod(env, audio, (*env)->GetStaticMethodID(env, audio, "quit", "()V"));
}
