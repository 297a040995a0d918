/*
 * Manages a single process-wide AudioTrack stream for the emulator's sound output. init builds the
 * track, sizing it to at least 8192 bytes or the device minimum, and returns a matching short or
 * byte array to the caller. The write methods push that array's samples into the track. start
 * prepares a named, maximum-priority thread around the native audio loop, and quit, pause and play
 * control the track. All state is static, so every caller shares the same track and buffer.
 */
package com.symera.tiemu.sdl;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.symera.tiemu.utils.Consts;

public class SDLAudio {
    
    // Debug
    private static final String TAG = SDLAudio.class.getSimpleName();
    
    // Audio
    private static AudioTrack audioTrack;
    /**
     * This holds a short[] for 16-bit PCM or a byte[] for 8-bit PCM. While it is non-null, init
     * treats the track as already built.
     */
    private static Object audioBuffer;
    private static boolean muted;
    private static int bufferSize;
    
    public static Thread mAudioThread;
    
    @SuppressLint("NewApi")
	public static Object init(int sampleRate, boolean is16BitPCM, boolean isStereo, int desiredFrames) {
    	muted = false;
        int channelConfig = isStereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int audioFormat = is16BitPCM ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;

        // 16bit buffer('audioBuffer') for writeShortBuffer
        bufferSize = 8192;

		// The track is built only while audioBuffer is null. Later calls return the same array and
		// ignore new parameters until quit clears it.
		if(audioBuffer == null) {
        	if(AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat) > bufferSize)
        		bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);

        	audioTrack = new AudioTrack(
        			AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, 
        			bufferSize, AudioTrack.MODE_STREAM);

        	// Both arrays fill the track buffer exactly. With 8192 bytes, 16-bit gives 4096 shorts
        	// of two bytes each and 8-bit gives 8192 bytes.
        	audioBuffer = is16BitPCM ? (Object)new short[bufferSize/2] : (Object)new byte[bufferSize];
        	
        	audioTrack.play();
		}

        return audioBuffer;
    }
    
    public static synchronized void start() {
    	if(mAudioThread == null) {
    		mAudioThread = new Thread(new Runnable() {
    			public void run() {
    				try {
    					SDLJni.nativeRunAudioThread();
    				} catch (Exception e) {
    					if(Consts.isLoggable(Log.ERROR))
    						Log.e(TAG, "AudioTrack quit.");
    				}
    			}
    		});
    		mAudioThread.setName("AudioThread");
    		mAudioThread.setPriority(Thread.MAX_PRIORITY);
		}
    }
    
    public static void threadStart() {
	}
    
    static int flushCounter = 0;
    
    public synchronized static void writeShortBuffer(short[] buffer) {
    	if(!muted) {
    		flushCounter++;
    		// Calls 1 to 100 write their samples. Call 101 resets the counter and flushes the
    		// track instead, discarding queued audio and dropping that call's buffer.
    		if(flushCounter > 100) {
    			flushCounter = 0;
    			audioTrack.flush();
    		} else {
    			int i = 0;
    			// write may accept only part of the array, so the loop repeats until every sample
    			// is queued. A zero or negative result abandons the rest.
    			while (i < buffer.length) {
    				int result = audioTrack.write(buffer, i, buffer.length - i);
    				if (result > 0) {
    					i += result;
    				} else {
    					return;
    				}
    			}
    		}
    	}
    }

    /**
     * This always writes bufferSize bytes whatever buffer.length is, so the caller must pass an
     * array at least that long. A zero result waits 1 ms and retries, and a negative result stops.
     */
    public static void writeByteBuffer(byte[] buffer) {
    	if(!muted) {
    		int i = 0;
    		while (i < bufferSize) {
    			int result = audioTrack.write(buffer, i, bufferSize - i);
    			if (result > 0) {
    				i += result;
    			} else if (result == 0) {
    				try {
    					Thread.sleep(1);
    				} catch(InterruptedException e) {
    				}
    			} else {
    				// Error
    				return;
    			}
    		}
    	}
    }
    
    /**
     * Clearing audioBuffer lets the next init build a new track.
     */
    public static void quit() {
       	if(audioTrack != null) {
        	audioTrack.stop();
        	audioTrack.release();
        	audioTrack = null;
        	audioBuffer = null;
    	}
    }
    
    public static void pause() {
        if(audioTrack != null)
			audioTrack.pause();
    }
    
    public static void play() {
        if(audioTrack != null)
			audioTrack.play();
    }
}
