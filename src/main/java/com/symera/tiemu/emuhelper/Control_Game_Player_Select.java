/*
 * Shows one player's controller as an image, a name and an optional ping label in a focusable row
 * whose background changes with focus. Both constructors inflate the same layout through initView,
 * and the setters update the inflated child views.
 */
package com.symera.tiemu.emuhelper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symera.tiemu.R;

/**
 * Entry showing a player's controller in the player selection.
 */
public class Control_Game_Player_Select extends LinearLayout {

    private TextView nameText;
    private TextView netStatText;

    private ImageView imageView;

    private View rootView;

    private View background;

    public Control_Game_Player_Select(Context context) {
        super(context);
        initView(context);
    }

    public Control_Game_Player_Select(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);

    }

    private void initView(Context context) {
        rootView = LayoutInflater.from(context).inflate(R.layout.control_player_select, this);
        imageView = (ImageView) rootView.findViewById(R.id.control_controller_image);
        nameText = (TextView) rootView.findViewById(R.id.control_controller_name);

        netStatText = (TextView) rootView.findViewById(R.id.control_controller_netstat);

        background = rootView.findViewById(R.id.control_controller_bg);
        // Starts with the normal background; the focus listener swaps to the highlighted drawable
        // while focused and back afterwards.
        background.setBackgroundResource(R.drawable.focus);

        this.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    background.setBackgroundResource(R.drawable.focus_hl);
                } else {
                    background.setBackgroundResource(R.drawable.focus);
                }
            }
        });
    }

    public void setImage(int resId) {
        imageView.setImageResource(resId);
    }

    public void setName(String name) {
        nameText.setText(name);
    }

    public String getName() {
        // Reads back whatever text the name label currently shows.
        return nameText.getText().toString();
    }

    public ImageView getImage() {
        return imageView;
    }


    /**
     * Zero or negative values hide the label; a positive value such as 45 shows as "45ms".
     */
    public void setNetStat(int netStat) {
        if (netStat < 0) {
            netStatText.setText("");
            netStatText.setVisibility(INVISIBLE);
        } else if (netStat == 0) {
            netStatText.setText("");
            netStatText.setVisibility(INVISIBLE);
        } else {
            netStatText.setText(netStat + "ms");
            netStatText.setVisibility(VISIBLE);
        }
    }


}
