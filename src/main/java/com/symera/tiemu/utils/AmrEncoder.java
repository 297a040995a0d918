/*
 * Records 8 kHz mono 16-bit audio from the default source on a background thread and encodes it to
 * AMR in mode MR122 through the native codec. Each read is cut into 160-sample blocks, and the
 * encoded bytes go to Callback.onEncoded on that thread. After stop, the recorder is released and
 * onEnd is called. The idle flag allows one session at a time.
 */
package com.symera.tiemu.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class AmrEncoder {

	static {
		System.loadLibrary("amr-codec");
	}

	public enum Mode {
		MR475, MR515, MR59, MR67, MR74, MR795, MR102, MR122, MRDTX, N_MODES
	}

	public interface Callback {
		void onEncoded(byte[] amr);

		void onEnd();
	}

	public volatile boolean _running = false;
	private volatile boolean idle = true;

	public boolean start(final Callback callback) {
		// idle becomes true only when the worker thread ends, so start keeps returning false after
		// stop until the previous session has fully finished.
		if (!idle) {
			return false;
		}

		idle = false;
		_running = true;

		new Thread(new Runnable() {
			public void run() {
				init(0);
				int bufSize = AudioRecord.getMinBufferSize(8000,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				if (bufSize < 1280)
					bufSize = 1280;

				// round up to a multiple of one 160-sample frame in bytes
				bufSize += 320
						- bufSize % 320;

				AudioRecord audioRecord = new AudioRecord(
						MediaRecorder.AudioSource.DEFAULT, 8000,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, bufSize);

				try {
					audioRecord.startRecording();
				} catch (Exception exception) {
					// When recording cannot start, the flags are reset and the thread returns
					// without calling onEnd.
					audioRecord.release();
					_running = false;
					idle = true;
					exit();
					return;
				}

				// Holds bufSize/2 samples, so 1600 bytes gives 800 samples.
				short[] pcmBuffer = new short[bufSize / (Short.SIZE / Byte.SIZE)];
				int mode = Mode.MR122.ordinal();
				byte[] amrFrames = new byte[32];
				byte[] amrBuffer;
				while (_running) {
					bufSize = audioRecord.read(pcmBuffer, 0, pcmBuffer.length);
					if (bufSize < 0)
						break;
					// One 32-byte slot per full 160-sample block read: 800 samples give 5 blocks
					// and a 160-byte buffer, and leftover samples below 160 are not encoded.
					amrBuffer = new byte[amrFrames.length * bufSize
							/ 160];
					short[] amrBlk;
					int pos = 0;
					int offset = 0;
					for (int i = 0; i < bufSize
							/ 160; i++) {
						amrBlk = new short[160];
						System.arraycopy(pcmBuffer, i
								* amrBlk.length, amrBlk, 0, amrBlk.length);
						// The returned count is the number of bytes copied out of amrFrames, and
						// it advances offset.
						int blkSize = encode(mode, amrBlk, amrFrames);
						System.arraycopy(amrFrames, pos, amrBuffer, offset,
								blkSize);
						offset += blkSize;
					}
					callback.onEncoded(amrBuffer);
				}
				audioRecord.stop();
				audioRecord.release();
				callback.onEnd();
				idle = true;
				exit();
			}
		}).start();
		return true;
	}

	public void stop() {
		_running = false;
	}

	private native void init(int dtxMode);

	private native void exit();

	private native int encode(int mode, short[] in, byte[] out);

}
