/*
 * Serves as a pass-through entry screen. It makes the window fullscreen and sets up the shared
 * image loader. It then starts MainActivity with a fade transition and finishes itself at once, so
 * nothing of it stays on screen or in the back stack.
 */
package com.symera.tiemu.entry;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.symera.tiemu.R;
import com.symera.tiemu.utils.Consts;

public class LauncherActivity extends Activity {
	private View mainView;
	private static boolean launched;
	private ImageView mainImageView;
	private long startTime;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launcher);
		// The decor view must be stored before hideNav runs, because hideNav sets its system UI
		// flags.
		mainView = getWindow().getDecorView();
		hideNav();
		startTime = System.currentTimeMillis();
		Consts.initImageLoader(this);
		mainImageView = (ImageView) findViewById(R.id.main_image_view);
		startActivity(new Intent(LauncherActivity.this,MainActivity.class));
		overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
		// Finishing here means pressing Back in MainActivity does not return to this screen.
		finish();
	}
	/**
	 * Sets fullscreen and layout-in-screen window flags. On API 11 and above it also applies the
	 * same low-profile, fullscreen and stable-layout system UI flags; both version branches set
	 * identical flags.
	 */
	protected void hideNav(){
     	final android.view.WindowManager.LayoutParams att = getWindow().getAttributes();
        att.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(att);
     	getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);  
     	getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);  
     	
        if(Build.VERSION.SDK_INT >= 19){  
        	mainView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE|
        			View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|
        			View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }else if(Build.VERSION.SDK_INT >= 11 ){  
        		mainView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE|
        				View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|
        				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
}
