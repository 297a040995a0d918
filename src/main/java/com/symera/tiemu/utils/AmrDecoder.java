/*
 * Plays AMR clips on a background thread. start launches a player that initialises the native
 * codec, opens an 8 kHz mono 16-bit AudioTrack and decodes queued clips frame by frame. addClip
 * feeds the shared queue, and stop clears _running. addClip needs a prior start, since audioQueue
 * is null until then.
 */
package com.symera.tiemu.utils;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AmrDecoder {

	static {
		System.loadLibrary("amr-codec");
	}

	AudioTrack audioTrack;
	volatile LinkedBlockingQueue<byte[]> audioQueue;
	volatile boolean _running = false;
	Thread playerThread;

	public void start() {
		if (_running)
			return;
		// The new player joins the previous one before init, so the native init and exit of
		// consecutive sessions do not overlap.
		final Thread previous = playerThread;
		final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
		audioQueue = queue;
		_running = true;

		playerThread = new Thread(new Runnable() {
			@SuppressLint("NewApi")
            @Override
			public void run() {

				if (previous != null) {
					try {
						previous.join();
					} catch (InterruptedException e) {
					}
				}
				init();
				int bufSize = AudioTrack.getMinBufferSize(8000,
						AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT);

				if (bufSize < 1024) {
					bufSize = 1024;
				}
				if (bufSize > 16000) {
					bufSize = 16000;
				}

				// one decoded AMR frame: 160 samples
				short[] pcm = new short[160];

				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
						AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, bufSize,
						AudioTrack.MODE_STREAM);

				int sdkVer = Build.VERSION.SDK_INT;
				if (sdkVer < 21){
					audioTrack.setStereoVolume(1.6f, 1.6f);
				}else{
					audioTrack.setVolume(1.6f);
				}

				audioTrack.play();

				// The loop ends when stop clears _running or when a newer start swaps in another
				// queue; the one-second poll timeout rechecks both even when no clips arrive.
				while (_running && audioQueue == queue) {
					try {
						byte[] amr = queue.poll(1000,
								TimeUnit.MILLISECONDS);

						if (amr != null) {
							// clips are split into 32-byte AMR frames
							byte[] unit = new byte[32];
							// Integer division drops a trailing partial frame, so a 100-byte clip
							// plays three frames and leaves 4 bytes unused.
							for (int i = 0; i < amr.length / unit.length; i++) {
								System.arraycopy(amr, i * unit.length, unit, 0,
										unit.length);
								decode(unit, pcm);
								audioTrack.write(pcm, 0, pcm.length);
							}
						}
					} catch (InterruptedException e) {
					}
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				audioTrack.stop();
				audioTrack.release();
				exit();
			}
		});
		playerThread.start();
	}

	public void stop() {
		// The empty clip wakes a waiting poll and decodes to nothing.
		_running = false;
		if (audioQueue != null)
			audioQueue.add(new byte[0]);
	}

	public void addClip(byte[] clip) {
		audioQueue.add(clip);
	}

	private native void init();

	private native void exit();

	private native int decode(byte[] in, short[] out);
}
