/*
 * Container that only inflates the ti_horizontalview layout into itself from either constructor,
 * and adds no state or behaviour.
 */
package com.symera.tiemu.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.symera.tiemu.R;

public class Item_HorizontalView extends RelativeLayout 
{
    public Item_HorizontalView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        initView();
    }
    
    public Item_HorizontalView(Context context)
    {
        super(context);
        
        initView();
    }

    private void initView()
    {
        // Passing this as the root attaches the inflated content as children of this view.
        LayoutInflater.from(getContext()).inflate(R.layout.ti_horizontalview, this);
    }
}
