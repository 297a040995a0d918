/*
 * Focusable search-keyword button that inflates its layout and wraps a single TextView. setText
 * forwards to that text, and getTextView gives callers the view itself for styling or listeners.
 */
package com.symera.tiemu.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symera.tiemu.R;

public class Item_SearchKey extends LinearLayout 
{
    private View rootView;
    private TextView textView;
    
    public Item_SearchKey(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }
    
    public Item_SearchKey(Context context)
    {
        super(context);
        initView();
    }

    private void initView()
    {
        // Being focusable lets the key take focus during key or directional navigation.
        setFocusable(true);
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.item_searchkey, this);
        textView = (TextView) rootView.findViewById(R.id.search_key_btn);
    }
    
    public TextView getTextView()
    {
        return textView;
    }
    
    public void setText(CharSequence text)
    {
        // Sets the inner TextView's text, not a text on this LinearLayout.
        textView.setText(text);
    }
}
