/*
 * Shows a two-button confirmation with a title and a message, and records which button closed it
 * in isOk. The constructors only store text, optional background resources and a swap flag;
 * onCreate applies them to the layout. isOk stays null when the dialog is closed some other way,
 * so callers usually test it in an OnDismissListener. The left button always means "ok", even
 * after a swap.
 */
package com.symera.tiemu.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.symera.tiemu.R;

public class TiAlertDialog extends Dialog {
	private String title;
	private String detail;
	private String leftText;
	private String rightText;
	private Button leftButton;
	private Button rightButton;
	private TextView titleText;
	private EditText detailEdit;
	/**
	 * true for the left button, false for the right, null for any other dismissal such as the back
	 * key.
	 */
	public Boolean isOk = null;

	/**
	 * 0 means "keep the layout's background"; only the second constructor sets a non-zero value.
	 */
	private int leftBackgroundRes = 0;
	private int rightBackgroundRes = 0;

	private boolean swapButtons;

	/**
	 * 
	 * @param context
	 * @param title
	 *            对话框标题
	 * @param detail
	 *            对话框详细信息
	 * @param ok
	 *            确定按钮文字
	 * @param cancel
	 *            取消按钮文字
	 */
	public TiAlertDialog(Context context, String title, String detail,
			String ok, String cancel) {
		super(context, R.style.Ti_dialog);
		this.title = title;
		this.detail = detail;
		leftText = ok;
		rightText = cancel;

		// default false;
		this.swapButtons = false;
	}

	/**
	 * 
	 * @param context
	 * @param title
	 *            对话框标题
	 * @param detail
	 *            对话框详细信息
	 * @param ok
	 *            确定按钮文字
	 * @param cancel
	 *            取消按钮文字
	 * @param okBackground
	 *            确认按钮背景
	 * @param cancelBackground
	 *            取消按钮背景
	 */
	public TiAlertDialog(Context context, String title, String detail,
			String ok, String cancel, int okBackground, int cancelBackground) {
		super(context, R.style.Ti_dialog);
		this.title = title;
		this.detail = detail;
		leftText = ok;
		rightText = cancel;
		leftBackgroundRes = okBackground;
		rightBackgroundRes = cancelBackground;

		// default false;
		this.swapButtons = false;
	}

	/**
	 * 
	 * @param context
	 * @param title
	 *            对话框标题
	 * @param detail
	 *            对话框详细信息
	 * @param leftText
	 *            左按钮文字
	 * @param rightText
	 *            右按钮文字
	 * @param swapButtons
	 *            是否交换按钮
	 */
	public TiAlertDialog(Context context, String title, String detail,
			String leftText, String rightText, boolean swapButtons) {
		super(context, R.style.Ti_dialog);
		// Neither background resource is set here, so both buttons keep the layout defaults.
		this.swapButtons = swapButtons;
		this.title = title;
		this.detail = detail;
		this.leftText = leftText;
		this.rightText = rightText;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_tialert);
		this.setCanceledOnTouchOutside(false);
		titleText = (TextView) findViewById(R.id.alertdialog_title_text);
		detailEdit = (EditText) findViewById(R.id.alertdialog_detail);
		leftButton = (Button) findViewById(R.id.alertdialog_ok_btn);
		rightButton = (Button) findViewById(R.id.alertdialog_cancel_btn);

		// set the background
		if (leftBackgroundRes != 0) {
			leftButton.setBackgroundResource(leftBackgroundRes);
		}

		if (rightBackgroundRes != 0) {
			rightButton.setBackgroundResource(rightBackgroundRes);
		}

		// After a swap, the view with id alertdialog_cancel_btn gets leftText and sets isOk to
		// true, and the ok-button view becomes the one that sets false.
		if (swapButtons) {
			Button temp = leftButton;
			leftButton = rightButton;
			rightButton = temp;
		}

		// This listener goes on whichever view ended up as rightButton after the swap.
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isOk = false;
				dismiss();
			}
		});

		if (leftText != null) {
			leftButton.setText(leftText);
		}

		if (rightText != null) {
			rightButton.setText(rightText);
		}

		if (title != null) {
			titleText.setText(title);
		} else {
			// A null title falls back to the generic alert string, and a null detail becomes an
			// empty text.
			titleText.setText(getContext().getString(R.string.alertdialog_alert));
		}

		if (detail != null) {
			detailEdit.setText(detail);
		} else {
			detailEdit.setText("");
		}

		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isOk = true;
				dismiss();
			}
		});
	}

	/**
	 * Returns null before onCreate has run, and after a swap it returns the view that was swapped
	 * in.
	 */
	public Button getLeftButton() {
		return leftButton;
	}

	public Button getRightButton() {
		return rightButton;
	}

}
