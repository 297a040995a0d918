/*
 * Top-menu entry that inflates its layout into itself and exposes the single TextView inside.
 * Callers set the label and style directly through getTextView, since the class holds no other
 * state.
 */
package com.symera.tiemu.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symera.tiemu.R;

public class Item_Main_TopMenu extends LinearLayout
{
    private View rootView;
    private TextView textView;
    
    public Item_Main_TopMenu(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }
    
    public Item_Main_TopMenu(Context context)
    {
        super(context);
        initView();
    }

    private void initView()
    {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.item_main_top_menu, this);
        textView = (TextView) rootView.findViewById(R.id.item_main_topmenu_text);
    }
    
    /**
     * Returns the live view from the inflated layout, so any change to it shows up directly on
     * screen.
     */
    public TextView getTextView()
    {
        return textView;
    }
}
