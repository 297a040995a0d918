/*
 * Inflates the launcher layout under Robolectric with no parent and checks that its main image id
 * finds an ImageView.
 */
package com.symera.tiemu.entry;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.symera.tiemu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherLayoutTest {
	@Test
	public void launcherLayoutInflatesByRJavaIds() {
		View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.activity_launcher, null);
		// A missing id gives null, which also fails instanceof, so this catches both an absent
		// view and a wrong view type.
		assertTrue(root.findViewById(R.id.main_image_view) instanceof ImageView);
	}
}
