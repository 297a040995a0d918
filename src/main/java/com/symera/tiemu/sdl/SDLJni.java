package com.symera.tiemu.sdl;

/**
 * JNI binding of the SDL layer (libSDL) and the arcade core (libarcade). ArcadeActivity loads both
 * libraries and sets the paths before the SDL thread starts.
 */
public class SDLJni {
	public static String datapath;
	public static String rompath;
	public static String rom;

	public static native void setRomIndex(int index);

	public static native void setPadData(int player, int padData);

	public static native void statesave(int slot);

	public static native void stateload(int slot);

	public static native void audioPause();

	public static native void audioResume();

	public static native void nativeRunAudioThread();

	public static native void onNativeResize(int width, int height, int format);

	public static native void nativeInitWithArgs(String[] args);

	public static native void nativeExitEmu();

	public static native void emustop();

	public static native void nativeRunFrame(int mode);
}
