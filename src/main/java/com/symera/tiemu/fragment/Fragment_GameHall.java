/*
 * Shows a horizontally scrolling hall with two image tiles, family and arcade, that share one
 * focus listener and one click listener. Focus or a click enlarges the chosen tile and shrinks the
 * tile enlarged before it, which is tracked in focusedImage. A click opens GameHallActivity with
 * an integer "platformtype" extra: 1 for family and 2 for arcade. A long press switches the shared
 * SymeraUser connection mode, TCP from the family tile and UDP from the arcade tile, and shows a
 * toast naming the mode.
 */
package com.symera.tiemu.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.GameHallActivity;
import com.symera.tiemu.entry.SymeraUser;
import com.symera.tiemu.entry.TiEmuApplication;

public class Fragment_GameHall extends Fragment {

	private HorizontalScrollView rootScrollView;
	private ImageView familyImage, arcadeImage;
	private LinearLayout settingView;
	private View.OnFocusChangeListener focusListener;
	private View.OnClickListener clickListener;
	/**
	 * Shared by the focus and click listeners, so the previously enlarged tile is shrunk before a
	 * new one grows. It is null when no tile is enlarged.
	 */
	private ImageView focusedImage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootScrollView = (HorizontalScrollView) inflater.inflate(R.layout.fragment_gamehall, container, false);
		familyImage = (ImageView) rootScrollView.findViewById(R.id.gamehall_family_imageview);
		arcadeImage = (ImageView) rootScrollView.findViewById(R.id.gamehall_arcade_imageview);
		settingView = (LinearLayout) rootScrollView.findViewById(R.id.setting_view);

		// focusedImage tracks the enlarged tile. When focus is lost the tile shrinks and
		// focusedImage is cleared.
		focusListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					ImageView _img = (ImageView) view;
					// scaleDown ignores null, so the first tile to gain focus only grows.
					scaleDown(focusedImage);
					focusedImage = _img;
					scaleUp(_img);
				} else {
					scaleDown(focusedImage);
					focusedImage = null;
				}
			}
		};

		clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				ImageView _img = (ImageView) view;

				// A click can reach a tile that does not hold focus, for example from a touch. The
				// check avoids replaying the scale-up on a tile that is already enlarged.
				if (focusedImage != _img) {
					scaleDown(focusedImage);
					focusedImage = _img;
					scaleUp(_img);
				}

				Intent intent = null;
				// The view id decides the destination, because both tiles share this listener. Any
				// other id only gets the scaling above.
				switch (view.getId()) {
				case R.id.gamehall_arcade_imageview: {
					intent = new Intent(getActivity(), GameHallActivity.class);
					intent.putExtra("platformtype", 2);
					getActivity().startActivity(intent);
					break;
				}
				case R.id.gamehall_family_imageview: {
					intent = new Intent(getActivity(), GameHallActivity.class);
					intent.putExtra("platformtype", 1);
					getActivity().startActivity(intent);
					break;
				}
				}
			}
		};

		// The long press only changes the connection flag on the SymeraUser singleton and reports
		// it. Family selects TCP here, and the arcade tile below selects UDP.
		familyImage.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				SymeraUser.getInstance().setTcpConnection(true);
				TiEmuApplication.getInstance().shortToast("TCP Connection.");
				return false;
			}
		});

		arcadeImage.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				SymeraUser.getInstance().setTcpConnection(false);
				TiEmuApplication.getInstance().shortToast("UDP Connection.");
				return false;
			}
		});

		// Both tiles receive the same listener instances, so focusedImage is shared across them.
		familyImage.setOnFocusChangeListener(focusListener);
		familyImage.setOnClickListener(clickListener);

		arcadeImage.setOnFocusChangeListener(focusListener);
		arcadeImage.setOnClickListener(clickListener);

		return rootScrollView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void scaleUp(View view) {
		if (view == null)
			return;
		// Scales from 1.0 to 1.1 about the tile's centre (both pivots 0.5 relative to itself) over
		// 200 ms. A 200 px wide tile grows to 220 px, 10 px on each side. setFillAfter keeps it
		// enlarged after the animation finishes.
		ScaleAnimation animation = new ScaleAnimation(1.0F, 1.1F, 1.0F, 1.1F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		animation.setDuration(200);
		animation.setFillAfter(true);
		view.setAnimation(animation);
		view.startAnimation(animation);
	}

	private void scaleDown(View view) {
		if (view == null)
			return;
		// Starts at 1.1, the size scaleUp leaves behind, and returns the tile to its normal size
		// about the same centre.
		ScaleAnimation animation = new ScaleAnimation(1.1F, 1.0F, 1.1F, 1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		animation.setDuration(200);
		animation.setFillAfter(true);
		view.setAnimation(animation);
		view.startAnimation(animation);
	}
}
