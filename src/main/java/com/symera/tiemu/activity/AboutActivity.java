/*
 * Shows an about screen in a full-screen, blur-behind window whose text views display the app
 * version and contact entries. Each entry gets a click listener that either opens a link or mail
 * composer through an implicit intent, or copies text to the clipboard and shows a toast.
 * getVersion builds the version line from the package manager.
 */
package com.symera.tiemu.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.symera.tiemu.R;

public class AboutActivity extends Activity {
    @Override
    @SuppressLint("InlinedApi")
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means no saved instance state is restored.
        super.onCreate(null);        
        // setFlags takes the value and a mask; both flags appear in each, so both bits are turned
        // on.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_about);
        
        TextView version =  (TextView) findViewById(R.id.about_version_text);
        version.setText(getVersion());
        
        TextView weibo =  (TextView) findViewById(R.id.about_weibo_text);
        weibo.setText(getString(R.string.app_weibo));
        weibo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	Uri uri_weibo = Uri.parse("http://m.weibo.cn/u/1234567890?");
        		// ACTION_VIEW with an http URI lets the system pick a browser or matching app;
        		// startActivity throws ActivityNotFoundException if nothing can handle it.
        		Intent intent_weibo = new Intent(Intent.ACTION_VIEW, uri_weibo);
        		startActivity(intent_weibo);
            }
        });
        
        TextView tieba =  (TextView)findViewById(R.id.about_tieba_text);
        tieba.setText(getString(R.string.app_tieba));
        tieba.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// The query string is already percent-encoded and is passed to Uri.parse as is.
            	Uri uri_tieba = Uri.parse("http://tieba.baidu.com/f?kw=%BF%E1%BF%A7%D3%CE%CF%B7&fr=index");
        		Intent intent_tieba = new Intent(Intent.ACTION_VIEW, uri_tieba);
        		startActivity(intent_tieba);
            }
        });

        TextView website =  (TextView)findViewById(R.id.about_website_text);
        website.setText(getString(R.string.app_website));
        website.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	Uri uri_website = Uri.parse("http://www.studio.example/");
        		Intent intent_website = new Intent(Intent.ACTION_VIEW, uri_website);
        		startActivity(intent_website);
            }
        });
        
        TextView wechat =  (TextView)findViewById(R.id.about_wechat_text);
        // The label joins the caption and app name with a colon, while the click copies only the
        // app name.
        wechat.setText(getString(R.string.app_wechat) + ":" + getString(R.string.app_name));
        wechat.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            	// ClipData accepts a null label; only the plain text is used.
            	ClipData clipData = ClipData.newPlainText(null, getString(R.string.app_name));
            	cm.setPrimaryClip(clipData);
            	Toast.makeText(AboutActivity.this, getString(R.string.copy_right_alert), Toast.LENGTH_SHORT).show();
            }
        });
        
        TextView qq =  (TextView)findViewById(R.id.about_qq_text);
        qq.setText(getString(R.string.app_qq) + ":123456789");
        qq.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            	// Copies the number shown in the label, without the caption prefix.
            	ClipData clipData = ClipData.newPlainText(null, "123456789");
            	cm.setPrimaryClip(clipData);
            	Toast.makeText(AboutActivity.this, getString(R.string.copy_right_alert), Toast.LENGTH_SHORT).show();
            }
        });
        
        TextView email =  (TextView)findViewById(R.id.about_email_text);
        email.setText(getString(R.string.app_email) + ":contact@studio.example");
        email.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	Uri uri_email = Uri.parse("mailto:contact@studio.example");
        		// ACTION_SENDTO with a mailto URI limits the handlers to mail apps, with the shown
        		// address as recipient.
        		Intent intent_email = new Intent(Intent.ACTION_SENDTO, uri_email);
        		startActivity(intent_email);
            }
        });
       
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    public String getVersion() {
		try {
			PackageManager manager = this.getPackageManager();
			// Flags 0 asks only for basic package info; a null versionName would print as "null"
			// after the caption.
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			String version = info.versionName;
			return getString(R.string.app_version) + " : " + version;
		} catch (Exception e) {
			e.printStackTrace();
			// If the lookup fails, only the caption is returned, so the version view still gets
			// text.
			return getString(R.string.app_version);
		}
	}
}
