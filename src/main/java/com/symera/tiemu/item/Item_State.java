/*
 * Save-state slot row with a picture, a title, a time text and save and load buttons. Callers
 * reach the buttons and the slot layout through public fields to attach listeners. The setters
 * fill individual parts of the row.
 */
package com.symera.tiemu.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symera.tiemu.R;

public class Item_State extends RelativeLayout
{
    private View rootView;
    private TextView timeText;
    private TextView titleText;
    private ImageView image;
    /**
     * Public so callers can attach listeners directly, since the class sets none itself.
     */
    public RelativeLayout _stateLayout;
    public Button _saveBtn;
    public Button _loadBtn;

    public Item_State(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }
    
    public Item_State(Context context)
    {
        super(context);
        initView();
    }

    private void initView()
    {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.item_state, this);
        
        _stateLayout = (RelativeLayout) rootView.findViewById(R.id.state_layout);
        _saveBtn = (Button) rootView.findViewById(R.id.state_save);
        image = (ImageView) rootView.findViewById(R.id.state_pic);
        titleText = (TextView) rootView.findViewById(R.id.state_title);
        timeText = (TextView) rootView.findViewById(R.id.state_time);
        _loadBtn = (Button) rootView.findViewById(R.id.state_load);
    }
    
    public ImageView getImageView()
    {
        return image;
    }

    /**
     * Sets the time text, not the title; use setTitle for the title.
     */
    public void setText(CharSequence text)
    {
        timeText.setText(text);
    }

    /**
     * Only the time text gets this colour; the title keeps its layout colour.
     */
    public void setTextColor(int color)
    {
        timeText.setTextColor(color);
    }
    
    public void setTitle(CharSequence text)
    {
        titleText.setText(text);
    }
    
    public void setloadBtnVisiable(boolean v)
    {
        if (v)
        {
            _loadBtn.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE, not GONE, so the load button still takes up its space and the rest of the
            // row does not shift.
            _loadBtn.setVisibility(View.INVISIBLE);
        }
    }
}
