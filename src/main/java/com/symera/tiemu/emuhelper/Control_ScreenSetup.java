/*
 * Lets the user pick one of five screen modes by swiping a ViewPager or tapping arrow buttons. The
 * five page views are inflated once and reused by the adapter. The starting page comes from the
 * saved screen mode, and each newly selected page index is written back to the user settings and
 * applied through the game mask. The arrows are shown or hidden to match the current position.
 */
package com.symera.tiemu.emuhelper;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.symera.tiemu.R;
import com.symera.tiemu.entry.SymeraUser;

import java.util.ArrayList;

public class Control_ScreenSetup extends RelativeLayout {
	private View view;
	private ViewPager pager;
	private View leftButton;
	private View rightButton;
	private ArrayList<View> pages;

	public Control_ScreenSetup(Context context, AttributeSet attrs) {
		super(context, attrs);
		view = LayoutInflater.from(context).inflate(
				R.layout.control_screensetup, this);
		pager = (ViewPager) findViewById(R.id.screen_setup_viewPager);
		leftButton = findViewById(R.id.screen_setup_left);
		rightButton = findViewById(R.id.screen_setup_right);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int current = pager.getCurrentItem();
				pager.setCurrentItem(--current);
			}
		});
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int current = pager.getCurrentItem();
				pager.setCurrentItem(++current);
			}
		});
		// Up and left move focus to the screen-settings control, and down and right move it to the
		// continue-game control, so a D-pad can leave the pager.
		pager.setNextFocusUpId(R.id.mask_screen_settings);
		pager.setNextFocusLeftId(R.id.mask_screen_settings);
		pager.setNextFocusDownId(R.id.mask_continue_game);
		pager.setNextFocusRightId(R.id.mask_continue_game);
		LayoutInflater inf = LayoutInflater.from(context);
		View page1 = inf.inflate(R.layout.item_screensetup1, null);
		View page2 = inf.inflate(R.layout.item_screensetup2, null);
		View page3 = inf.inflate(R.layout.item_screensetup3, null);
		View page4 = inf.inflate(R.layout.item_screensetup4, null);
		View page5 = inf.inflate(R.layout.item_screensetup5, null);
		pages = new ArrayList<View>();
		pages.add(page1);
		pages.add(page2);
		pages.add(page3);
		pages.add(page4);
		pages.add(page5);

		// The same view instances are added and removed each time, and isViewFromObject compares
		// by identity, so the key returned from instantiateItem must be the page view itself.
		pager.setAdapter(new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View pageView, Object object) {
				return pageView == object;
			}

			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(pages.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(pages.get(position));
				return pages.get(position);
			}
		});
		// The initial page is set before the change listener is attached, so restoring the saved
		// mode does not write it back or reapply it.
		pager.setCurrentItem(SymeraUser.getInstance().screenMode);
		updateArrows(SymeraUser.getInstance().screenMode);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// Each selected page index becomes the saved screen mode. For example, swiping to the
			// third page stores 2 and tells the game mask to apply it.
			@Override
			public void onPageSelected(int pos) {
				updateArrows(pos);
				SymeraUser.getInstance().setScreenMode(pos);
				Control_Game_Mask.Instance.setScreenMode();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * Index 0 hides the left arrow and index 4, the last of the five pages, hides the right one.
	 * Any middle index re-enables and shows both.
	 */
	private void updateArrows(int pos) {
		if (pos == 0) {
			leftButton.setEnabled(false);
			leftButton.setVisibility(INVISIBLE);
		} else if (pos == 4) {
			rightButton.setEnabled(false);
			rightButton.setVisibility(INVISIBLE);
		} else {
			leftButton.setEnabled(true);
			leftButton.setVisibility(VISIBLE);
			rightButton.setEnabled(true);
			rightButton.setVisibility(VISIBLE);
		}
	}

}
