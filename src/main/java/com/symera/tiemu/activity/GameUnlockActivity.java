package com.symera.tiemu.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.dialog.TiAlertDialog;
import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.datamodel.ProductInner;
import com.symera.tiemu.entry.SymeraUser;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.network.GameHall;
import com.symera.tiemu.network.GetDataCallBack;
import com.symera.tiemu.utils.Consts;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

@SuppressLint("InlinedApi")
public class GameUnlockActivity extends Activity {

	// game info
	private GameInfo gameInfo;
	
	private ProductInner _productInner;
	
	// ui
	private TextView titleText;
	private TextView unlockText;
	private TextView descriptionText;
	private Button chargeButton;
	private Button unlockButton;
	private TextView myInfoText;
	private ImageView gameImage;
	
	protected Handler _handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_handler = new Handler();
		
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		
		// get game info
		byte[] buffer = getIntent().getByteArrayExtra("gameinfo");
		gameInfo = TiObjectConverter.getObject(GameInfo.class, buffer);
		
		// inflate activity
		setContentView(R.layout.activity_gameunlock);
		
		descriptionText = (TextView)findViewById(R.id.gameunlock_info_description);
		titleText = (TextView)findViewById(R.id.gameunlock_info_description_title);
		gameImage = (ImageView)findViewById(R.id.gameunlock_info_image);
		myInfoText = (TextView)findViewById(R.id.gameunlock_myinfo);
		if(SymeraUser.getInstance() != null)
		{
			myInfoText.setText(getString(R.string.profile_point_balance) +
					SymeraUser.getInstance().point);
		}
		chargeButton = (Button)findViewById(R.id.gameunlock_charge_button);
		chargeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(SymeraUser.getInstance() == null)
				{
					return;
				}
				
				if(SymeraUser.getInstance().isBinded())
				{
					Intent intent = new Intent(GameUnlockActivity.this, ProductActivity.class);
					startActivity(intent);
				}
				else
				{
					Toast.makeText(GameUnlockActivity.this, getString(R.string.profile_bind_alert), Toast.LENGTH_SHORT).show();
				}
			}
		});
		unlockButton = (Button)findViewById(R.id.gameunlock_unlock_button);
		unlockText = (TextView)findViewById(R.id.gameunlock_unlock_text);
		unlockText.setText(getString(R.string.gameunlock_text));
		
		titleText.setText(gameInfo.name);
		
		// set images
		Consts.initImageLoader(this);
		ImageLoader.getInstance().displayImage(gameInfo.gamepic, 
				gameImage, Consts.IMGOPTION);
		
		unlockButton.setOnClickListener(unlockClickListener);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		refreshPointBalance();
	}
	
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		GameHall.getProductInfo(gameInfo.productid, new GetDataCallBack<ProductInner>() {
			@Override
			public void onResultOK() {
				if(ret.size() == 0)
				{
					return;
				}
				_productInner = ret.get(0);
				_handler.post(new Runnable() {
					@Override
					public void run()
					{
						showProductInfo();
					}
				});
			}
			
			@Override
			public void onFailed() {
				TiEmuApplication.getInstance().toast(getString(R.string.unlock_failed));
			}
		});
	}
	
	private void showProductInfo()
	{
		StringBuffer str = new StringBuffer()
			.append(_productInner.name).append("\r\n")
			.append(getString(R.string.unlock_point) + _productInner.point).append("\r\n")
			.append(getString(R.string.unlock_validdate) + _productInner.validdate + 
					getString(R.string.unlock_days)).append("\r\n")
			.append(_productInner.description).append("\r\n");
		
		descriptionText.setText(str);
	}
	
	private void refreshPointBalance()
	{
		if(SymeraUser.getInstance() != null)
		{
			myInfoText.setText(getString(R.string.profile_point_balance) +
					SymeraUser.getInstance().point);
		}
	}
	
	OnClickListener unlockClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(SymeraUser.getInstance().isBinded())
			{
				showUnlockDialog();
			}
			else
			{
				TiEmuApplication.getInstance().toast(getString(R.string.please_bind_first));
				
				// show profile activity
				Intent intent = new Intent(GameUnlockActivity.this, ProfileActivity.class);
				startActivity(intent);
			}
		}
	};
	
	protected void showUnlockDialog()
	{
		TiAlertDialog dialog = new TiAlertDialog(this, 
				getString(R.string.alertdialog_alert),
				getString(R.string.unlockgame_alert_text),
				getString(R.string.alertdialog_ok),
				getString(R.string.alertdialog_cancel));
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if(d == null)
				{
					return;
				}
				
				TiAlertDialog dialog = (TiAlertDialog) d;
				if(dialog.isOk == null)
				{
					return;
				}
				else if (dialog.isOk){
					GameHall.orderGame(gameInfo.productid, gameInfo.gameid, 
							new GetDataCallBack<String>() {
								
								@Override
								public void onResultOK() {
									TiEmuApplication.getInstance().toast(getString(R.string.unlock_success));
									
									if(ret.size() > 0)
									{
										Intent data = new Intent();
										data.putExtra("noticeinfo", ret.get(0));
										setResult(1, data);
									}
									else
									{
										setResult(1);
									}
									
									// finish activity
									finish();
								}
								
								@Override
								public void onFailed() {
									switch(errorCode)
									{
									case 10000: // gameid不存在
										TiEmuApplication.getInstance().toast(getString(R.string.unlock_game_gamenotexist));
										break;
									case 10001: // 可用点数不足
										TiEmuApplication.getInstance().toast(getString(R.string.unlock_game_pointnotenough));
										break;
									case 10002:
										break;
									case 10003: // 参数错误
										TiEmuApplication.getInstance().toast(getString(R.string.unlock_game_parametererror));
										break;
									default:
										TiEmuApplication.getInstance().toast(getString(R.string.unlock_failed));
										break;
									}
									
									// finish activity
									setResult(RESULT_CANCELED);
									finish();
								}
							});
				}
			}
		});
		
		dialog.show();
	}
}
