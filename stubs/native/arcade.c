/*
 * Stand-in for libarcade (the arcade emulator core run by the SDL layer): it emulates no machine.
 * It keeps the pad data of each player and a frame count. nativeRunFrame(0) runs a frame unseen;
 * nativeRunFrame(1) runs one, shows it through SDLSurface.flipBuffers and paces to 60 frames a
 * second. statesave/stateload write and read SDLJni.datapath+"states/"+rom[+"#"+index]+"."+%03d
 * (slot), and statesave puts a 64x48 24-bit .bmp of the screen next to it. A state file is "TIST"
 * followed by the frame count and the pad data of 8 players, big-endian 32-bit ints. The screen
 * is one colour: red = frame count & 255, green = player 1 pad & 255, blue = player 2 pad & 255.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#define PLAYERS 8
#define STATE_SIZE (8 + 4 * PLAYERS)

static volatile int pads[PLAYERS];
static int frames;
static int rom_index;
static int no_egl;
static struct timespec next_frame;

static unsigned int screen_colour(void)
{
	return (frames & 0xFF) << 16 | (pads[0] & 0xFF) << 8 | (pads[1] & 0xFF);
}

static int state_path(JNIEnv *env, jclass cls, int slot, char *path, size_t size)
{
	jstring data = (*env)->GetStaticObjectField(env, cls, (*env)->GetStaticFieldID(env, cls, "datapath", "Ljava/lang/String;"));
	jstring rom = (*env)->GetStaticObjectField(env, cls, (*env)->GetStaticFieldID(env, cls, "rom", "Ljava/lang/String;"));
	if (data == NULL || rom == NULL)
		return 0;
	const char *d = (*env)->GetStringUTFChars(env, data, NULL);
	const char *r = (*env)->GetStringUTFChars(env, rom, NULL);
	if (rom_index > 0)
		snprintf(path, size, "%sstates/%s#%d.%03d", d, r, rom_index, slot);
	else
		snprintf(path, size, "%sstates/%s.%03d", d, r, slot);
	(*env)->ReleaseStringUTFChars(env, data, d);
	(*env)->ReleaseStringUTFChars(env, rom, r);
	return 1;
}

static void put32(unsigned char *p, unsigned int v, int bigEndian)
{
	for (int i = 0; i < 4; i++)
		p[bigEndian ? 3 - i : i] = v >> (8 * i);
}

static int get32(const unsigned char *p)
{
	return (unsigned int)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
}

static void write_bmp(const char *path, unsigned int rgb)
{
	unsigned char head[54] = { 'B', 'M' };
	unsigned char row[64 * 3];
	put32(head + 2, sizeof(head) + sizeof(row) * 48, 0);
	put32(head + 10, sizeof(head), 0);
	put32(head + 14, 40, 0);
	put32(head + 18, 64, 0);
	put32(head + 22, 48, 0);
	head[26] = 1;
	head[28] = 24;
	put32(head + 34, sizeof(row) * 48, 0);
	for (int x = 0; x < 64; x++) {
		row[x * 3] = rgb;
		row[x * 3 + 1] = rgb >> 8;
		row[x * 3 + 2] = rgb >> 16;
	}
	FILE *f = fopen(path, "wb");
	if (f == NULL)
		return;
	fwrite(head, 1, sizeof(head), f);
	for (int y = 0; y < 48; y++)
		fwrite(row, 1, sizeof(row), f);
	fclose(f);
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_sdl_SDLJni_setRomIndex(JNIEnv *env, jclass cls, jint index)
{
	rom_index = index;
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_sdl_SDLJni_setPadData(JNIEnv *env, jclass cls, jint player, jint padData)
{
	if (player >= 0 && player < PLAYERS)
		pads[player] = padData;
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_sdl_SDLJni_nativeRunFrame(JNIEnv *env, jclass cls, jint mode)
{
	frames++;
	if (mode != 1)
		return;
	if (!no_egl) {
		jclass surface = (*env)->FindClass(env, "com/symera/tiemu/sdl/SDLSurface");
		(*env)->CallStaticVoidMethod(env, surface, (*env)->GetStaticMethodID(env, surface, "flipBuffers", "()V"));
		jthrowable e = (*env)->ExceptionOccurred(env);
		if (e != NULL) {
			(*env)->ExceptionClear(env);
			/* no EGL on this host: the frame stays in the software screen */
			if (!(*env)->IsInstanceOf(env, e, (*env)->FindClass(env, "java/lang/LinkageError"))) {
				(*env)->Throw(env, e);
				return;
			}
			no_egl = 1;
		}
	}
	struct timespec now;
	clock_gettime(CLOCK_MONOTONIC, &now);
	next_frame.tv_nsec += 16666667;
	if (next_frame.tv_nsec >= 1000000000) {
		next_frame.tv_nsec -= 1000000000;
		next_frame.tv_sec++;
	}
	/* behind (or the first frame): pace from now */
	if (now.tv_sec > next_frame.tv_sec || (now.tv_sec == next_frame.tv_sec && now.tv_nsec > next_frame.tv_nsec))
		next_frame = now;
	else
		clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next_frame, NULL);
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_sdl_SDLJni_statesave(JNIEnv *env, jclass cls, jint slot)
{
	char path[4096];
	unsigned char state[STATE_SIZE] = { 'T', 'I', 'S', 'T' };
	if (!state_path(env, cls, slot, path, sizeof(path) - 4))
		return;
	put32(state + 4, frames, 1);
	for (int i = 0; i < PLAYERS; i++)
		put32(state + 8 + 4 * i, pads[i], 1);
	FILE *f = fopen(path, "wb");
	if (f == NULL)
		return;
	fwrite(state, 1, sizeof(state), f);
	fclose(f);
	strcat(path, ".bmp");
	write_bmp(path, screen_colour());
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_sdl_SDLJni_stateload(JNIEnv *env, jclass cls, jint slot)
{
	char path[4096];
	unsigned char state[STATE_SIZE];
	if (!state_path(env, cls, slot, path, sizeof(path)))
		return;
	FILE *f = fopen(path, "rb");
	if (f == NULL)
		return;
	size_t n = fread(state, 1, sizeof(state), f);
	fclose(f);
	if (n != sizeof(state) || memcmp(state, "TIST", 4) != 0)
		return;
	frames = get32(state + 4);
	for (int i = 0; i < PLAYERS; i++)
		pads[i] = get32(state + 8 + 4 * i);
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_sdl_SDLJni_emustop(JNIEnv *env, jclass cls)
{
	frames = 0;
	for (int i = 0; i < PLAYERS; i++)
		pads[i] = 0;
}
