/*
 * Hosts the emulator's EGL output and ties the surface lifecycle to the render thread. The first
 * surfaceChanged reports size and format to native code and starts the single SDLThread.
 * surfaceCreated after a destroy queues an event so EGL is rebuilt on that thread, then resumes
 * emulation and audio. initEGL keeps one context and recreates the window surface on each call,
 * and flipEGL swaps buffers. The static createGLContext and flipBuffers always act on
 * ArcadeActivity.surfaceView, not on an arbitrary instance.
 */
package com.symera.tiemu.sdl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.symera.tiemu.activity.ArcadeActivity;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * SDL Surface view for rendering gl context.
 * 
 *
 */
public class SDLSurface extends SurfaceView implements SurfaceHolder.Callback{

	public static final String TAG = SDLSurface.class.getSimpleName();
	/**
	 * SDLINIT is set by surfaceCreated and never cleared here. SDLThread polls it before starting
	 * emulation.
	 */
	public boolean SDLINIT = false;

	/**
	 * Used to create EGL context.
	 */
	private EGLContext eglContext;
	
	public EGLSurface mEGLSurface;
	
	private EGLDisplay eglDisplay;
	public int needRecreateContext; 
	private boolean destroyed;
 
	/**
	 * 记录gl render thread.
	 */
	public SDLThread mSDLThread;

	/**
	 * 
	 * @see SDLSurface
	 */
	public SDLSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		// destroyed starts true. Before a render thread exists, surfaceCreated simply clears it.
		destroyed = true;
		// The surface buffer is fixed to the activity's chosen size regardless of the view's
		// layout size.
		getHolder().setFixedSize(ArcadeActivity.mScreenHolderSizeX, ArcadeActivity.mScreenHolderSizeY);
		getHolder().addCallback(this);

		setFocusable(true);
		requestFocus();
		
	}
	
	/**
	 * 
	 * @see SDLSurface
	 */
	public SDLSurface(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}
  
	/**
	 * Prepare for recreating the gl context.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		
		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, "surfaceCreated");

		SDLINIT = true;
		
		// 保证在surfaceView没有初始化完成前不会就绪
		if(mSDLThread != null) {
			synchronized(mSDLThread) {
				mSDLThread.notify();
			}
		}

		// EGL contexts are current per thread, so the rebuild runs as an inject event on the
		// render thread. It runs only if an EGL surface was made before.
		if (mSDLThread != null && destroyed) {
			mSDLThread.addInjectEvent(new SDLThread.ArcadeInjectEvent() {
				@Override
				public void callback() {
					if(mEGLSurface != null && createGLContext(2, 0)) {
						// If initEGL fails, destroyed stays true.
						destroyed = false;	// 用以标识EGL是否完成
					}
				}
			});
			mSDLThread.resumeEmu();			// 通知Java线程可以开始渲染
			
			SDLAudio.play();
		} else {
			destroyed = false;
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		destroyed = true;
		ArcadeActivity.Instance.NetCore.disconnect();
		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, "surfaceDestroyed");
	}
	
	public boolean isDestroyed() {
		return destroyed;
	}

	/**
	 * 保存像素格式,准备创建render thread.
	 */
	private int pixelFormat;
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, "surfaceChanged");

		// hardcoded values matching the native surface formats
		pixelFormat = 0x85151002;

		switch (format) {
		case PixelFormat.RGBA_8888:
			pixelFormat = 0x86462004;
			break;
		case PixelFormat.RGBX_8888:
			pixelFormat = 0x86262004;
			break;
		case PixelFormat.RGB_888:
			pixelFormat = 0x86161804;
			break;
		case PixelFormat.RGB_565:
			pixelFormat = 0x85151002;
			break;
		case PixelFormat.RGBA_5551:
			pixelFormat = 0x85441002;
			break;
		case PixelFormat.RGBA_4444:
			pixelFormat = 0x85421002;
			break;
		case PixelFormat.RGB_332:
			pixelFormat = 0x84110801;
			break;
		default:
			break;
		}
		
		SDLJni.onNativeResize(width, height, pixelFormat);
		
		// 准备render thread
		if(mSDLThread == null) {
			mSDLThread = new SDLThread();
			mSDLThread.setPriority(Thread.MAX_PRIORITY);
			mSDLThread.start();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	/**
	 * 创建及配置GL context.
	 * 
	 * @return
	 */
	public boolean initEGL(int majorVersion, int minorVersion) {
		try {
			EGL10 egl = (EGL10)EGLContext.getEGL();

			EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

			int[] version = new int[2];
			egl.eglInitialize(dpy, version);

			int EGL_OPENGL_ES_BIT = 1;
			int EGL_OPENGL_ES2_BIT = 4;
			int renderableType = 0;
			// Any other major version leaves renderableType at 0.
			if (majorVersion == 2) {
				renderableType = EGL_OPENGL_ES2_BIT;
			} else if (majorVersion == 1) {
				renderableType = EGL_OPENGL_ES_BIT;
			}
			int[] configSpec = {
				EGL10.EGL_RENDERABLE_TYPE, renderableType,
				EGL10.EGL_NONE
			};
			EGLConfig[] configs = new EGLConfig[1];
			int[] num_config = new int[1];
			// Only one matching config is requested, and the method fails if none exists.
			if (!egl.eglChooseConfig(dpy, configSpec, configs, 1, num_config) || num_config[0] == 0) {
				return false;
			}
			EGLConfig config = configs[0];

			int EGL_CONTEXT_CLIENT_VERSION=0x3098;
			int contextAttrs[] = new int[] {
					EGL_CONTEXT_CLIENT_VERSION, majorVersion,
					EGL10.EGL_NONE
			};	
			// The context is created once and reused, so GL state survives surface recreation and
			// only the window surface is replaced.
			if (eglContext == null) {
				eglContext = egl.eglCreateContext(dpy, config, EGL10.EGL_NO_CONTEXT, contextAttrs);
				if (eglContext == EGL10.EGL_NO_CONTEXT) {
					return false;
				}
			}

			if (mEGLSurface != null && mEGLSurface != EGL10.EGL_NO_SURFACE) {
				// The old surface is unbound from the current thread before it is destroyed.
				egl.eglMakeCurrent(dpy, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				egl.eglDestroySurface(dpy, mEGLSurface);
			}

			EGLSurface surface = egl.eglCreateWindowSurface(dpy, config, this, null);
			if (surface == EGL10.EGL_NO_SURFACE) {
				return false;
			}

			if (!egl.eglMakeCurrent(dpy, surface, surface, eglContext)) {
				return false;
			}

			// flipEGL swaps using the display and surface stored here.
			eglDisplay = dpy;
			mEGLSurface = surface;
			needRecreateContext = 0;

			return true;
		} catch (Exception e) {
			if(Log.isLoggable(TAG, Log.ERROR))
				Log.e(TAG, e + "");
			for (StackTraceElement s : e.getStackTrace()) {
				if (Log.isLoggable(TAG, Log.ERROR))
					Log.e(TAG, s.toString());
			}
		}
		return false;
	}
	
	public void flipEGL() {
		try {
			EGL10 egl = (EGL10)EGLContext.getEGL();

			// Native and GL rendering are allowed to finish before the swap.
			egl.eglWaitNative(EGL10.EGL_CORE_NATIVE_ENGINE, null);

			egl.eglWaitGL();

			egl.eglSwapBuffers(eglDisplay, mEGLSurface);

		} catch(Exception e) {
			if(Log.isLoggable(TAG, Log.ERROR))
				Log.e(TAG, "flipEGL(): " + e);
			for (StackTraceElement s : e.getStackTrace()) {
				if (Log.isLoggable(TAG, Log.ERROR))
					Log.e(TAG, s.toString());
			}
		}
	}
	// EGL functions
	public static boolean createGLContext(int majorVersion, int minorVersion) {
		// This always routes to the activity's view instance.
		return ArcadeActivity.surfaceView.initEGL(majorVersion, minorVersion);
	}

	public static void flipBuffers() {
		ArcadeActivity.surfaceView.flipEGL();
	}
	public void stopThreadRunning() {
		if (mSDLThread != null) {
			mSDLThread.stopRunning();
		}
	}
}
