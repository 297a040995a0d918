/*
 * Focusable server entry with a picture and a coloured title. The colour is stored by setTextColor
 * and applied only when setTitle wraps the text in a ForegroundColorSpan.
 */
package com.symera.tiemu.item;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symera.tiemu.R;

public class Item_Server extends RelativeLayout
{
    private View rootView;
    private ImageView image;
    /**
     * Read only when setTitle runs, so setTextColor must come first; a later colour change does
     * not recolour a title already shown.
     */
    private int textColor;
    private TextView titleText;

    public Item_Server(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }
    
    public Item_Server(Context context)
    {
        super(context);
        initView();
    }

    private void initView()
    {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.item_server, this);
        image = (ImageView) rootView.findViewById(R.id.server_pic);
        titleText = (TextView) rootView.findViewById(R.id.server_title);
        // Focusable with the search background, so it can be selected during key navigation.
        setFocusable(true);
        setBackgroundResource(R.drawable.search_bg);
    }
    
    public ImageView getImageView()
    {
        return image;
    }
    
    public void setTextColor(int color)
    {
        textColor = color;
    }
    
    public void setTitle(CharSequence text)
    {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        // If no colour was set, this span uses 0, which in ARGB is fully transparent.
        ForegroundColorSpan fcs = new ForegroundColorSpan(textColor);
        // The span covers the whole text, from 0 to its length.
        ssb.setSpan(fcs, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        titleText.setText(ssb);
    }
}
