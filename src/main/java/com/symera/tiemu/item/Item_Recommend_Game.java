/*
 * Recommended-game tile with a picture and a title; callers fill both through the getters. The
 * tile is its own click listener. A tap reads a GameInfo from the view's tag, converts it to bytes
 * with TiObjectConverter, and starts GameDetailActivity with those bytes in the "gameinfo" extra.
 * The caller must call setTag with the GameInfo before a tap can work.
 */
package com.symera.tiemu.item;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.GameDetailActivity;
import com.symera.tiemu.datamodel.GameInfo;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

public class Item_Recommend_Game extends RelativeLayout implements View.OnClickListener
{
    private Context _context;
    private View rootView;
    private TextView titleText;
    private ImageView image;
    
    public Item_Recommend_Game(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        _context = context;
        initView();
        setOnClickListener(this);
    }
    
    public Item_Recommend_Game(Context context)
    {
        super(context);
        _context = context;
        initView();
        setOnClickListener(this);
    }
    
    private void initView()
    {
        rootView = LayoutInflater.from(_context).inflate(R.layout.item_recommend_game, this);
        image = (ImageView) rootView.findViewById(R.id.item_recommend_game_image);
        titleText = (TextView) rootView.findViewById(R.id.item_recommend_game_text);
    }

    public ImageView getImageView()
    {
        return image;
    }
    
    @Override
    public void onClick(View v)
    {
        // The tag must hold a GameInfo, because any other type makes this cast throw.
        GameInfo gi = (GameInfo) getTag();
        Intent i = new Intent(_context, GameDetailActivity.class);
        // The object travels as a byte array, so GameDetailActivity must convert it back from the
        // same extra key.
        i.putExtra("gameinfo", TiObjectConverter.getBytes(gi));
        _context.startActivity(i);
    }

    public TextView getTextView()
    {
        return titleText;
    }
}
