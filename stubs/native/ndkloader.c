/*
 * Stand-in for libndkloader (the native host of the console emulators, platforms 1-4): it emulates
 * no machine and loads no per-platform core. The library path given to init is not opened; this
 * stand-in is the core for every platform.
 * init keeps the activity and creates the ChoreographerHelper through newChoreographerHelper().
 * From loadRom until pausing, surfaceDestroying or exitEmu (and again after resuming) a frame
 * thread posts a frame (postFrame) every 1/60 s, as a display's vsync would, but only once the
 * last posted one has run (onFrame), so frames never pile up in the queue.
 * drawEmuFrame(n) runs 1 + n frames; before each extra one it calls onEmuFramePosted() so the Java
 * side feeds that frame's keys. The last one is drawn on the surface, one colour: red = frame count
 * & 255, green = player 1 keys & 255, blue = player 2 keys & 255. n < 0 only redraws.
 * keyEvent(player, keys) keeps the keys of each player. saveStateIntoFile writes "TIST", the frame
 * count and the keys of 8 players as big-endian 32-bit ints, and the screen as a 64x48 picture
 * through makeBitmap and writePNG (path + ".png"). loadStateFromFile reads such a file back,
 * loadState the last one saved or loaded. Both return 1 on success, 0 otherwise.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

#define PLAYERS 8
#define STATE_SIZE (8 + 4 * PLAYERS)

static JavaVM *vm;
static jobject activity;
static jobject helper;
static jobject surface;
static volatile int keys[PLAYERS];
static int frames;
static int rom_loaded;
static volatile int running;
static volatile int pending;
static int thread_started;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char last_state[4096];

static void call_helper(JNIEnv *env, const char *name)
{
	jclass cls = (*env)->GetObjectClass(env, helper);
	(*env)->CallVoidMethod(env, helper, (*env)->GetMethodID(env, cls, name, "()V"));
	(*env)->ExceptionClear(env);
	(*env)->DeleteLocalRef(env, cls);
}

static void *frame_loop(void *arg)
{
	JNIEnv *env;
	(*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL);
	for (;;) {
		pthread_mutex_lock(&lock);
		if (running && !pending && helper != NULL) {
			pending = 1;
			call_helper(env, "postFrame");
		}
		pthread_mutex_unlock(&lock);
		usleep(16667);
	}
	return NULL;
}

static unsigned int screen_colour(void)
{
	return 0xFF000000 | (frames & 0xFF) << 16 | (keys[0] & 0xFF) << 8 | (keys[1] & 0xFF);
}

static void put32(unsigned char *p, unsigned int v)
{
	for (int i = 0; i < 4; i++)
		p[3 - i] = v >> (8 * i);
}

static int get32(const unsigned char *p)
{
	return (unsigned int)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
}

static int load_state(const char *path)
{
	unsigned char state[STATE_SIZE];
	if (!rom_loaded)
		return 0;
	FILE *f = fopen(path, "rb");
	if (f == NULL)
		return 0;
	size_t n = fread(state, 1, sizeof(state), f);
	fclose(f);
	if (n != sizeof(state) || memcmp(state, "TIST", 4) != 0)
		return 0;
	frames = get32(state + 4);
	for (int i = 0; i < PLAYERS; i++)
		keys[i] = get32(state + 8 + 4 * i);
	if (path != last_state)
		snprintf(last_state, sizeof(last_state), "%s", path);
	return 1;
}

static void present(JNIEnv *env)
{
	if (surface == NULL)
		return;
	jclass cls = (*env)->GetObjectClass(env, surface);
	jobject canvas = (*env)->CallObjectMethod(env, surface, (*env)->GetMethodID(env, cls, "lockCanvas",
			"(Landroid/graphics/Rect;)Landroid/graphics/Canvas;"), NULL);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return;
	}
	(*env)->CallVoidMethod(env, canvas, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, canvas), "drawColor", "(I)V"),
			(jint)screen_colour());
	(*env)->CallVoidMethod(env, surface, (*env)->GetMethodID(env, cls, "unlockCanvasAndPost",
			"(Landroid/graphics/Canvas;)V"), canvas);
	(*env)->ExceptionClear(env);
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_activity_BaseActivity_init(JNIEnv *env, jclass cls, jobject act, jstring libPath, jobject assets)
{
	(*env)->GetJavaVM(env, &vm);
	pthread_mutex_lock(&lock);
	if (activity != NULL)
		(*env)->DeleteGlobalRef(env, activity);
	if (helper != NULL)
		(*env)->DeleteGlobalRef(env, helper);
	activity = (*env)->NewGlobalRef(env, act);
	jobject h = (*env)->CallObjectMethod(env, act, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, act),
			"newChoreographerHelper", "()Lcom/symera/tiemu/imagine/ChoreographerHelper;"));
	helper = h == NULL ? NULL : (*env)->NewGlobalRef(env, h);
	rom_loaded = 0;
	running = 0;
	pending = 0;
	last_state[0] = 0;
	pthread_mutex_unlock(&lock);
	if (!thread_started) {
		pthread_t thread;
		thread_started = pthread_create(&thread, NULL, frame_loop, NULL) == 0;
	}
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_activity_BaseActivity_loadRom(JNIEnv *env, jclass cls, jstring romPath)
{
	const char *path = (*env)->GetStringUTFChars(env, romPath, NULL);
	FILE *f = fopen(path, "rb");
	(*env)->ReleaseStringUTFChars(env, romPath, path);
	if (f == NULL)
		return;
	fclose(f);
	frames = 0;
	rom_loaded = 1;
	pending = 0;
	running = 1;
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_activity_BaseActivity_keyEvent(JNIEnv *env, jclass cls, jint player, jint playerKeys)
{
	if (player >= 0 && player < PLAYERS)
		keys[player] = playerKeys;
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_activity_BaseActivity_drawEmuFrame(JNIEnv *env, jclass cls, jint skip)
{
	if (!rom_loaded)
		return;
	if (skip >= 0) {
		frames++;
		jmethodID posted = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, activity), "onEmuFramePosted", "()V");
		for (int i = 0; i < skip; i++) {
			(*env)->CallVoidMethod(env, activity, posted);
			if ((*env)->ExceptionCheck(env))
				return;
			frames++;
		}
	}
	present(env);
}

JNIEXPORT jboolean JNICALL Java_com_symera_tiemu_imagine_ChoreographerHelper_onFrame(JNIEnv *env, jclass cls, jlong frameTimeNanos)
{
	pending = 0;
	return running;
}

JNIEXPORT jint JNICALL Java_com_symera_tiemu_activity_BaseActivity_saveStateIntoFile(JNIEnv *env, jclass cls, jstring fileName)
{
	unsigned char state[STATE_SIZE] = { 'T', 'I', 'S', 'T' };
	if (!rom_loaded)
		return 0;
	put32(state + 4, frames);
	for (int i = 0; i < PLAYERS; i++)
		put32(state + 8 + 4 * i, keys[i]);
	const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
	FILE *f = fopen(path, "wb");
	if (f != NULL) {
		fwrite(state, 1, sizeof(state), f);
		fclose(f);
		snprintf(last_state, sizeof(last_state), "%s", path);
	}
	(*env)->ReleaseStringUTFChars(env, fileName, path);
	if (f == NULL)
		return 0;
	jclass act = (*env)->GetObjectClass(env, activity);
	jobject bitmap = (*env)->CallObjectMethod(env, activity, (*env)->GetMethodID(env, act, "makeBitmap",
			"(III)Landroid/graphics/Bitmap;"), 64, 48, 1);
	if (bitmap != NULL) {
		(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "eraseColor", "(I)V"),
				(jint)screen_colour());
		(*env)->CallBooleanMethod(env, activity, (*env)->GetMethodID(env, act, "writePNG",
				"(Landroid/graphics/Bitmap;Ljava/lang/String;)Z"), bitmap, fileName);
	}
	(*env)->ExceptionClear(env);
	return 1;
}

JNIEXPORT jint JNICALL Java_com_symera_tiemu_activity_BaseActivity_loadStateFromFile(JNIEnv *env, jclass cls, jstring fileName)
{
	const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
	int loaded = load_state(path);
	(*env)->ReleaseStringUTFChars(env, fileName, path);
	return loaded;
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_activity_BaseActivity_loadState(JNIEnv *env, jclass cls)
{
	if (last_state[0])
		load_state(last_state);
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_activity_BaseActivity_resetEmu(JNIEnv *env, jclass cls)
{
	frames = 0;
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_activity_BaseActivity_surfaceCreating(JNIEnv *env, jclass cls, jobject surf)
{
	if (surface != NULL)
		(*env)->DeleteGlobalRef(env, surface);
	surface = surf == NULL ? NULL : (*env)->NewGlobalRef(env, surf);
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_activity_BaseActivity_surfaceDestroying(JNIEnv *env, jclass cls)
{
	running = 0;
	if (surface != NULL)
		(*env)->DeleteGlobalRef(env, surface);
	surface = NULL;
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_activity_BaseActivity_pausing(JNIEnv *env, jclass cls)
{
	running = 0;
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_activity_BaseActivity_resuming(JNIEnv *env, jclass cls)
{
	running = rom_loaded;
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_activity_BaseActivity_exitEmu(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	rom_loaded = 0;
	running = 0;
	if (helper != NULL)
		call_helper(env, "unpostFrame");
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_activity_BaseActivity_finishing(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	running = 0;
	if (activity != NULL)
		(*env)->DeleteGlobalRef(env, activity);
	if (helper != NULL)
		(*env)->DeleteGlobalRef(env, helper);
	activity = helper = NULL;
	pthread_mutex_unlock(&lock);
}

/* Bluetooth pads: only peripherals (major device class 0x0500) are of interest. */
JNIEXPORT jboolean JNICALL Java_com_symera_tiemu_activity_BaseActivity_onScanDeviceClass(JNIEnv *env, jclass cls, jint devclass)
{
	return (devclass & 0x1F00) == 0x0500;
}

/* The stand-in connects no Bluetooth pads, has no text fields, no sound and no layout of its own. */
JNIEXPORT void JNICALL Java_com_symera_tiemu_activity_BaseActivity_onScanDeviceName(JNIEnv *env, jclass cls, jstring addr, jstring name)
{
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_activity_BaseActivity_onBTScanStatus(JNIEnv *env, jclass cls, jint status)
{
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_activity_BaseActivity_onBTOn(JNIEnv *env, jclass cls, jboolean success)
{
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_activity_BaseActivity_sysTextInputEnded(JNIEnv *env, jclass cls, jstring text, jboolean edited, jboolean canceled)
{
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_activity_BaseActivity_onContentRectChanged(JNIEnv *env, jclass cls, jlong usecs,
		jint x, jint y, jint w, jint h, jint totalW, jint totalH)
{
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_activity_BaseActivity_pauseAudio(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_activity_BaseActivity_resumeAudio(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_activity_BaseActivity_focuseChanging(JNIEnv *env, jclass cls, jint hasFocus)
{
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_imagine_InputDeviceListenerHelper_deviceChange(JNIEnv *env, jobject obj, jint deviceId, jint action)
{
}
