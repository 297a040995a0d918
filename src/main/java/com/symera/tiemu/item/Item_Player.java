/*
 * Player row that shows a user's nickname and head picture. Both constructors inflate the same
 * layout and look up the same two views. setPlayer fills in the row and replaces any picture still
 * loading, so the row can be reused for another user.
 */
package com.symera.tiemu.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symera.tiemu.R;
import com.symera.tiemu.entry.SymeraUser;
import com.symera.tiemu.utils.Consts;
import com.nostra13.universalimageloader.core.ImageLoader;

public class Item_Player extends LinearLayout 
{
    private TextView nameText;
    private ImageView headImage;
    private SymeraUser player;
    
    public Item_Player(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.item_player, this);
        nameText = (TextView) findViewById(R.id.txt_name);
        headImage = (ImageView) findViewById(R.id.img_headpic);
    }
    
    public Item_Player(Context context)
    {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.item_player, this);
        nameText = (TextView) findViewById(R.id.txt_name);
        headImage = (ImageView) findViewById(R.id.img_headpic);
    }
    
    public void setPlayer(SymeraUser p)
    {
        player = p;
        nameText.setText(player.getNickName());
        // Cancels a load started by an earlier setPlayer so it cannot overwrite this player's
        // picture when it completes.
        ImageLoader.getInstance().cancelDisplayTask(headImage);
        // A null or empty URL falls back to the launcher icon rather than starting a load.
        if (player.headimgurl != null && player.headimgurl.length() > 0) 
        {
            String imgUrl = player.headimgurl;
            // Uses the same suffix rewrite as the table view: "/0" becomes "/46" and "/100"
            // becomes "/40"; for example ".../a/100" loads ".../a/40".
            if (imgUrl.endsWith("/0"))
            {
                imgUrl = imgUrl.substring(0, imgUrl.length() - 2) + "/46";
            }
            else if (imgUrl.endsWith("/100"))
            {
                imgUrl = imgUrl.substring(0, imgUrl.length() - 4) + "/40";
            }
            
            ImageLoader.getInstance().displayImage(imgUrl, headImage, Consts.PLAYERIMGOPTION);
        }
        else
        {
            headImage.setImageResource(R.drawable.ic_launcher);
        }
    }
    
    public SymeraUser getPlayer()
    {
        return player;
    }
}
