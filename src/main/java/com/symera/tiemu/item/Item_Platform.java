/*
 * Shows a platform's picture as a tile that is its own click listener. setPlatform stores the
 * platform and starts loading its picture. A tap opens GameListActivity with the platform id in
 * the "platformid" extra. setPlatform must run before any tap, because onClick dereferences
 * platform. Inflation uses the context passed to the constructor.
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
import com.symera.tiemu.datamodel.Platform;
import com.symera.tiemu.utils.Consts;
import com.nostra13.universalimageloader.core.ImageLoader;

public class Item_Platform extends RelativeLayout implements View.OnClickListener
{
    private Context _context;
    private View rootView;
    private Platform platform;
    private ImageView image;
    
    public Item_Platform(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        _context = context;
        initView();
        setOnClickListener(this);
    }
    
    public Item_Platform(Context context)
    {
        super(context);
        _context = context;
        initView();
        setOnClickListener(this);
    }
    
    private void initView()
    {
        rootView = LayoutInflater.from(_context).inflate(R.layout.item_platform, this);
        image = (ImageView) rootView.findViewById(R.id.platform_item_image);
    }

    public Platform getPlatform()
    {
        return platform;
    }
    
    public void setPlatform(Platform pl)
    {
        platform = pl;
        // Loading is asynchronous, and platform must be non-null here since its field is read
        // directly.
        ImageLoader.getInstance().displayImage(platform.platformpic, image, Consts.IMGOPTION);
    }
    
    @Override
    public void onClick(View v)
    {
        Intent i = new Intent(getContext(), GameListActivity.class);
        // GameListActivity reads this key to list the platform's games, while Item_GameType uses
        // "gametypeid" instead.
        i.putExtra("platformid", platform.platformid);
        getContext().startActivity(i);
        
    }
}
