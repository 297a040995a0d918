/*
 * Holds the inflated item_progressview layout and is marked not clickable. It implements a click
 * handler with an empty body, and never registers itself as a listener.
 */
package com.symera.tiemu.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.symera.tiemu.R;

public class Item_ProgressView extends RelativeLayout implements View.OnClickListener
{

    public Item_ProgressView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }
    
    public Item_ProgressView(Context context)
    {
        super(context);
        initView();
    }

    private void initView()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.item_progressview, this);
        // Because the view is not clickable, its own touch handling does not consume taps.
        setClickable(false);
    }

    @Override
    public void onClick(View v)
    {
    }
}
