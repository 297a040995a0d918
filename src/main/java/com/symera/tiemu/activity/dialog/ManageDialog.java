/*
 * Shows a player-management dialog titled with the player's name and records which action the user
 * picks. onCreate makes this dialog the listener for all three buttons. onClick maps the pressed
 * button to KICK, BLOCK or UNBLOCK in opCode and then dismisses, whichever button was pressed. A
 * caller can then read opCode() and getPlayerId() once the dialog is gone.
 */
package com.symera.tiemu.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.symera.tiemu.R;

public class ManageDialog extends Dialog implements View.OnClickListener {

	public static final int KICK = 1;
	public static final int BLOCK = 2;
	public static final int UNBLOCK = 3;

	private final long playerId;

	private Button cancelButton;
	private TextView blockButton;
	private TextView kickButton;
	private TextView titleView;

	private final boolean blocked;
	private final String playerName;
	/**
	 * Starts at 0, which matches none of the constants, and is never reset, so pressing cancel
	 * leaves whatever an earlier pick stored.
	 */
	private int opCode;

	public ManageDialog(Context context, long playerId, String playerName,
			boolean blocked) {
		super(context, R.style.Ti_dialog);
		this.playerId = playerId;
		this.blocked = blocked;
		this.playerName = playerName;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_manage);

		cancelButton = (Button) findViewById(R.id.manage_cancel_btn);
		blockButton = (TextView) findViewById(R.id.manage_block_btn);
		kickButton = (TextView) findViewById(R.id.manage_kick_btn);
		titleView = (TextView) findViewById(R.id.manage_title);
		titleView.setText(String.format(getContext().getString(R.string.select_op), playerName));

		// One button toggles: it reads Unblock for an already blocked player, and onClick then
		// picks UNBLOCK instead of BLOCK.
		blockButton.setText(blocked ? R.string.unblock: R.string.block);
		cancelButton.setOnClickListener(this);
		blockButton.setOnClickListener(this);
		kickButton.setOnClickListener(this);
	}

	public int opCode() {
		return opCode;
	}

	public long getPlayerId() {
		return playerId;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.manage_block_btn:
			if (blocked) {
				opCode = UNBLOCK;
			} else {
				opCode = BLOCK;
			}
			break;
		case R.id.manage_kick_btn:
			opCode = KICK;
			break;
		}

		dismiss();
	}
}
