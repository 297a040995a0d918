/*
 * Shows a horizontally scrolling menu of five image tiles that share one focus listener and one
 * click listener. Focus or a click enlarges the chosen tile to 1.2 times its size and shrinks the
 * previously enlarged one, which is tracked in focusedImage. A click then acts on the view id. The
 * games, account, gamepad and about tiles open GameListActivity, ProfileActivity, PadActivity and
 * AboutActivity. The friends tile only shows a coming-soon toast.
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
import android.widget.Toast;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.AboutActivity;
import com.symera.tiemu.activity.GameListActivity;
import com.symera.tiemu.activity.PadActivity;
import com.symera.tiemu.activity.ProfileActivity;

public class Fragment_Settings extends Fragment {

	private HorizontalScrollView rootScrollView;
	private View.OnFocusChangeListener focusListener;
	private View.OnClickListener clickListener;
	/**
	 * focusedImage holds the tile currently drawn enlarged, or null. The other five fields hold
	 * the tiles found in the inflated layout.
	 */
	private ImageView focusedImage, gamesImage, friendsImage, accountImage, gamepadImage, aboutImage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootScrollView = (HorizontalScrollView) inflater.inflate(R.layout.fragment_settings, container, false);

		focusListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					final ImageView _img = (ImageView) view;
					// The old tile shrinks before the new one grows. scaleDown ignores null, so
					// the first focus only enlarges.
					scaleDown(focusedImage);
					focusedImage = _img;
					scaleUp(_img);
				} else {
					// When focus leaves a tile without passing to another one, the enlarged tile
					// shrinks and nothing stays marked.
					scaleDown(focusedImage);
					focusedImage = null;
				}
			}
		};

		clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				final ImageView _img = (ImageView) view;

				// A touch click can land on a tile without focus. It is enlarged here, while a
				// tile already enlarged is left unchanged.
				if (focusedImage != _img) {
					scaleDown(focusedImage);
					focusedImage = _img;
					scaleUp(_img);
				}

				Intent intent = null;
				// The view id selects the action. An id not listed here only gets the scaling
				// above.
				switch (view.getId()) {
				case R.id.mycocav_friends_image: {
					Toast.makeText(getActivity(), getString(R.string.coming_soon), Toast.LENGTH_SHORT).show();
					break;
				}
				case R.id.mycocav_about_image: {
					intent = new Intent(getActivity(), AboutActivity.class);
					getActivity().startActivity(intent);
					break;
				}
				case R.id.mycocav_account_image: {
					intent = new Intent(getActivity(), ProfileActivity.class);
					getActivity().startActivity(intent);
					break;
				}
				case R.id.mycocav_gamepad_image: {
					intent = new Intent(getActivity(), PadActivity.class);
					getActivity().startActivity(intent);
					break;
				}
				// This case has no braces, unlike the others, but its break ends it the same way.
				case R.id.mycocav_games_image:
					intent = new Intent(getActivity(), GameListActivity.class);
					getActivity().startActivity(intent);
					break;
				}
			}
		};

		// The listeners must exist before this point, because each tile receives the same two
		// instances right after it is looked up.
		gamesImage = (ImageView) rootScrollView.findViewById(R.id.mycocav_games_image);
		gamesImage.setOnFocusChangeListener(focusListener);
		gamesImage.setOnClickListener(clickListener);

		friendsImage = (ImageView) rootScrollView.findViewById(R.id.mycocav_friends_image);
		friendsImage.setOnFocusChangeListener(focusListener);
		friendsImage.setOnClickListener(clickListener);

		accountImage = (ImageView) rootScrollView.findViewById(R.id.mycocav_account_image);
		accountImage.setOnFocusChangeListener(focusListener);
		accountImage.setOnClickListener(clickListener);

		aboutImage = (ImageView) rootScrollView.findViewById(R.id.mycocav_about_image);
		aboutImage.setOnFocusChangeListener(focusListener);
		aboutImage.setOnClickListener(clickListener);

		gamepadImage = (ImageView) rootScrollView.findViewById(R.id.mycocav_gamepad_image);
		gamepadImage.setOnFocusChangeListener(focusListener);
		gamepadImage.setOnClickListener(clickListener);

		return rootScrollView;
	}

	private void scaleUp(View view) {
		if (view == null)
			return;
		// Scales from 1.0 to 1.2 about the tile's centre over 200 ms. A 150 px tile grows to 180
		// px, 15 px on each side, and setFillAfter keeps it at that size.
		ScaleAnimation animation = new ScaleAnimation(1.0F, 1.2F, 1.0F, 1.2F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		animation.setDuration(200);
		animation.setFillAfter(true);
		view.setAnimation(animation);
		view.startAnimation(animation);
	}

	private void scaleDown(View view) {
		if (view == null)
			return;
		// Starts from 1.2, the size scaleUp leaves, and returns the tile to 1.0 about its centre.
		ScaleAnimation animation = new ScaleAnimation(1.2F, 1.0F, 1.2F, 1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		animation.setDuration(200);
		animation.setFillAfter(true);
		view.setAnimation(animation);
		view.startAnimation(animation);
	}
}
