/*
 * Stand-in for libamr-codec (the AMR-NB speech codec behind AmrEncoder and AmrDecoder): not AMR,
 * but the same frame sizes. encode turns 160 16-bit samples into one 32-byte frame: byte 0 holds
 * the mode (high nibble) and a shift s (low nibble), bytes 1..31 the averages of 31 equal runs of
 * the samples, shifted right by s, the smallest shift that fits the loudest average into a signed
 * byte. decode turns such a frame back into 160 samples. The codec keeps no state, so init and
 * exit have nothing to do.
 */
#include <jni.h>
#include <stdlib.h>

#define SAMPLES 160
#define FRAME 32
#define RUNS (FRAME - 1)

JNIEXPORT void JNICALL Java_com_symera_tiemu_utils_AmrEncoder_init(JNIEnv *env, jobject obj, jint dtxMode)
{
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_utils_AmrEncoder_exit(JNIEnv *env, jobject obj)
{
}

JNIEXPORT jint JNICALL Java_com_symera_tiemu_utils_AmrEncoder_encode(JNIEnv *env, jobject obj, jint mode, jshortArray in, jbyteArray out)
{
	jshort pcm[SAMPLES];
	jbyte frame[FRAME];
	int average[RUNS], peak = 0, shift = 0;
	if ((*env)->GetArrayLength(env, in) < SAMPLES || (*env)->GetArrayLength(env, out) < FRAME)
		return 0;
	(*env)->GetShortArrayRegion(env, in, 0, SAMPLES, pcm);
	for (int r = 0; r < RUNS; r++) {
		int start = r * SAMPLES / RUNS, end = (r + 1) * SAMPLES / RUNS, sum = 0;
		for (int i = start; i < end; i++)
			sum += pcm[i];
		average[r] = sum / (end - start);
		if (abs(average[r]) > peak)
			peak = abs(average[r]);
	}
	while ((peak >> shift) > 127)
		shift++;
	frame[0] = mode << 4 | shift;
	for (int r = 0; r < RUNS; r++)
		frame[r + 1] = average[r] >> shift;
	(*env)->SetByteArrayRegion(env, out, 0, FRAME, frame);
	return FRAME;
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_utils_AmrDecoder_init(JNIEnv *env, jobject obj)
{
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_utils_AmrDecoder_exit(JNIEnv *env, jobject obj)
{
}

JNIEXPORT jint JNICALL Java_com_symera_tiemu_utils_AmrDecoder_decode(JNIEnv *env, jobject obj, jbyteArray in, jshortArray out)
{
	jbyte frame[FRAME];
	jshort pcm[SAMPLES];
	if ((*env)->GetArrayLength(env, in) < FRAME || (*env)->GetArrayLength(env, out) < SAMPLES)
		return 0;
	(*env)->GetByteArrayRegion(env, in, 0, FRAME, frame);
	int shift = frame[0] & 0x0F;
	for (int r = 0; r < RUNS; r++)
		for (int i = r * SAMPLES / RUNS; i < (r + 1) * SAMPLES / RUNS; i++)
			pcm[i] = frame[r + 1] * (1 << shift);
	(*env)->SetShortArrayRegion(env, out, 0, SAMPLES, pcm);
	return SAMPLES;
}
