/*
 * Shows one single-line edit field in a focusable popup for the native host and reports its text
 * once, when input ends. popup also marks the input as active: it is non-null while the field is
 * shown and null once the end has been reported.
 */
package com.symera.tiemu.imagine;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.symera.tiemu.activity.BaseActivity;

/**
 * System text input for the native host: an edit field in a popup at the given place. Its end is
 * reported through BaseActivity.endSysTextInput; dismissing the popup otherwise cancels it.
 */
public final class TextEntry
{
	private static PopupWindow popup;
	private static EditText edit;
	private static String initial;

	public static void startSysTextInput(Activity act, String initialText, String promptText,
			int x, int y, int width, int height, int fontSize)
	{
		initial = initialText;
		edit = new EditText(act);
		edit.setText(initialText);
		edit.setHint(promptText);
		edit.setSingleLine();
		// fontSize is taken in pixels.
		edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		edit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Any editor action, not only Done, ends the input as confirmed.
				finishSysTextInput(false);
				return true;
			}
		});
		// Focusable, so the edit field in the popup can take keyboard input.
		popup = new PopupWindow(edit, width, height, true);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				finishSysTextInput(true);
			}
		});
		popup.showAtLocation(act.getWindow().getDecorView(), Gravity.NO_GRAVITY, x, y);
	}

	public static void finishSysTextInput(boolean canceled)
	{
		if (popup == null)
			return;
		PopupWindow p = popup;
		// popup is cleared before dismiss, so the call that the dismiss listener makes returns
		// early and the end is reported once. A confirmed end reports canceled as false; every
		// other dismissal reports true.
		popup = null;
		p.dismiss();
		String text = edit.getText().toString();
		BaseActivity.endSysTextInput(text, !text.equals(initial), canceled);
	}

	public static void placeSysTextInput(int x, int y, int width, int height)
	{
		if (popup != null)
			popup.update(x, y, width, height);
	}
}
