/*
 * Passes the lifecycle callbacks of the emulator's video SurfaceView to static hooks on
 * BaseActivity. Creation stores the Surface in the static field, hands it over, sets
 * surfaceCreated and resumes; destruction clears the flag, signals destruction and pauses. A size
 * change records the new size and, 100 ms later, reports the measured content rect, but only when
 * the view is wider than it is tall. In the layout editor the callback is never registered.
 */
package com.symera.tiemu.emuhelper;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.symera.tiemu.activity.BaseActivity;

/**
 * 视频显示类
 * 所有游戏模拟器的视频渲染图面
 */
public final class EmuSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = EmuSurfaceView.class.getSimpleName();

    /**
     * Static, so other code can reach the current Surface without a view reference. It keeps the
     * old value after destruction.
     */
    public static Surface surface;
    Handler handler = new Handler();
    int surfaceWidth = 0;
    int surfaceHeight = 0;

    public EmuSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!this.isInEditMode()) {
            getHolder().addCallback(this);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (this.isInEditMode())
            return;

        if (width > 0 && height > 0) {
            surfaceWidth = width;
            surfaceHeight = height;
            //延迟通知内容区域变化，仅在横屏时生效
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getMeasuredWidth() > getMeasuredHeight()) {
                        BaseActivity.onContentRectChanged(0, 0, 0, getMeasuredWidth(), getMeasuredHeight(), getMeasuredWidth(), getMeasuredHeight());
                    }
                }
            }, 100);
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "surfaceCreated");
        }

        if (this.isInEditMode())
            return;

        surface = holder.getSurface();
        BaseActivity.surfaceCreating(surface);
        // The surface is handed over before surfaceCreated is set and before setResuming is
        // called.
        BaseActivity.surfaceCreated = true;
        BaseActivity.setResuming();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
        BaseActivity.surfaceCreated = false;

        if (!this.isInEditMode())
            BaseActivity.setSurfaceDestroying();

        BaseActivity.pausing();
    }
}
