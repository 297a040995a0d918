/*
 * Shows a game type's picture as a tile that is its own click listener. setGameType stores the
 * type and starts loading its picture. A tap opens GameListActivity with the type's id in the
 * "gametypeid" extra. setGameType must run before any tap, because onClick reads gameType without
 * a null check.
 */
package com.symera.tiemu.item;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.GameListActivity;
import com.symera.tiemu.datamodel.GameType;
import com.symera.tiemu.utils.Consts;
import com.nostra13.universalimageloader.core.ImageLoader;

public class Item_GameType extends RelativeLayout implements View.OnClickListener
{
    private View rootView;
    private GameType gameType;
    private ImageView image;
    
    public Item_GameType(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
        setOnClickListener(this);
    }
    
    public Item_GameType(Context context)
    {
        super(context);
        initView();
        setOnClickListener(this);
    }

    private void initView()
    {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.item_gametype, this);
        image = (ImageView) rootView.findViewById(R.id.catalog_item_image);
    }

    public GameType getGameType()
    {
        return gameType;
    }
    
    public void setGameType(GameType gameType)
    {
        this.gameType = gameType;
        // Loading is asynchronous; the picture appears when the image loader finishes.
        ImageLoader.getInstance().displayImage(gameType.typepic, image, Consts.IMGOPTION);
    }

    @Override
    public void onClick(View v)
    {
        Intent i = new Intent(getContext(), GameListActivity.class);
        // The receiving list activity filters by this key.
        i.putExtra("gametypeid", gameType.typeid);
        getContext().startActivity(i);
    }
}
