/*
 * Compound control that inflates a SeekBar from control_seekbar, placed between decrease and
 * increase image buttons. The buttons step the progress by one within 0 to max. Every progress
 * change, whether from dragging, the buttons or setProgress, goes to the listener set by
 * setMaxCount. On the first layout with a non-zero height, the thumb is replaced with normal and
 * pressed images scaled to a square of that height.
 */
package com.symera.tiemu.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.symera.tiemu.R;

public class TiSeekBar extends LinearLayout {
	private ImageView increaseButton;
	private ImageView decreaseButton;
	private SeekBar seekBar;
	private StateListDrawable thumbDrawable;

	public interface SeekBarChanged {
		public void onProgress(int progress);
	}

	private SeekBarChanged progressListener;

	private boolean initialized = false;

	/**
	 * The initialized guard builds the thumb only once, so later height changes keep the first
	 * size.
	 */
	private void applyThumb(Context context, int height) {
		if (initialized)
			return;
		initialized = true;

		BitmapDrawable thumb_nor = getNewDrawable(context, R.drawable.slidebar_button, height, height);
		BitmapDrawable thumb_sel = getNewDrawable(context, R.drawable.slidebar_button_hl, height, height);

		thumbDrawable = new StateListDrawable();
		thumbDrawable.addState(new int[] { android.R.attr.state_pressed }, thumb_sel);
		thumbDrawable.addState(new int[] {}, thumb_nor);

		seekBar.setThumb(thumbDrawable);
	}

	public TiSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.control_seekbar, this);

		seekBar = (SeekBar) findViewById(R.id.seekbar_mainbar);
		decreaseButton = (ImageView) findViewById(R.id.seekbar_decrease);
		increaseButton = (ImageView) findViewById(R.id.seekbar_increase);

		// The maximum is 1 until setMaxCount sets it.
		seekBar.setMax(1);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				// Forwards every change whether or not the user made it, so the listener also sees
				// changes from the buttons and from setProgress.
				if (progressListener != null) {
					progressListener.onProgress(arg1);
				}
			}
		});

		decreaseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// At progress 0 the new value is -1, so the click is ignored.
				int progress = seekBar.getProgress() - 1;
				if (progress >= 0)
					seekBar.setProgress(progress);
			}
		});

		increaseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int progress = seekBar.getProgress() + 1;
				if (progress <= seekBar.getMax())
					seekBar.setProgress(progress);
			}
		});
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int height = (b - t);
		if (Math.abs(height) > 0) {
			applyThumb(getContext(), Math.abs(height)); // Thumb Image Resize
		}
	}

	public void setMaxCount(int max, SeekBarChanged listener) {
		seekBar.setMax(max);
		progressListener = listener;
	}

	public void setProgress(int val) {
		seekBar.setProgress(val);
	}

	/**
	 * Decodes the resource and scales it to w by h with filtering. It sets the target density to
	 * the screen dpi so the drawable keeps that pixel size when drawn.
	 */
	public static BitmapDrawable getNewDrawable(Context context, int id, int w, int h) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
		bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);

		BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		drawable.setTargetDensity(context.getResources().getDisplayMetrics().densityDpi);
		return drawable;
	}
}
