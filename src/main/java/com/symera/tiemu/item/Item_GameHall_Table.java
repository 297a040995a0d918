/*
 * Displays one game-hall table as a game picture, game name, server name and four player slots.
 * Each constructor inflates the layout and caches its views. Nothing is drawn until the first
 * onLayout, because slot widths come from playersLayout's measured size, which is zero before
 * layout. After that first pass, setSession redraws right away through refreshTable. A null
 * session shows a "create new session" placeholder instead of game data.
 */
package com.symera.tiemu.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symera.tiemu.R;
import com.symera.tiemu.datamodel.GameSession;
import com.symera.tiemu.datamodel.GameUser;
import com.symera.tiemu.utils.Consts;
import com.nostra13.universalimageloader.core.ImageLoader;

public class Item_GameHall_Table extends RelativeLayout
{
    private Context _context;
    private View rootView;
    private GameSession _session;
    private ImageView gameImage;
    private TextView nameText;
    private TextView titleText;
    private LinearLayout playersLayout;
    /**
     * Four slot images, kept index-aligned with playerLayouts and with positions in the session's
     * player list.
     */
    private ImageView[] playerImages;
    private LinearLayout[] playerLayouts;
    
    /**
     * Only stored and returned by the accessor pair below; drawing never reads it.
     */
    private int tableId;
    /**
     * False until the first layout pass has drawn the table; it decides whether setSession redraws
     * at once or waits.
     */
    private boolean initialized;
    
    public Item_GameHall_Table(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        _context = context;
        initViews();
        
        // Drawing waits for onLayout, since slot widths cannot be computed before the view has a
        // size.
        initialized = false;
    }
    
    public Item_GameHall_Table(Context context)
    {
        super(context);
        _context = context;
        initViews();
        
        initialized = false;
    }

    private void initViews()
    {
        rootView = LayoutInflater.from(_context).inflate(R.layout.item_gamehall_table, this);
        gameImage = (ImageView) rootView.findViewById(R.id.item_gamehall_table_image);
        nameText = (TextView) rootView.findViewById(R.id.item_gamehall_table_text);
        titleText = (TextView) rootView.findViewById(R.id.item_gamehall_table_title);
        playersLayout = (LinearLayout) rootView.findViewById(R.id.item_gamehall_table_players);
        playerImages = new ImageView[4];
        playerImages[0] = (ImageView) rootView.findViewById(R.id.item_gamehall_table_player1);
        playerImages[1] = (ImageView) rootView.findViewById(R.id.item_gamehall_table_player2);
        playerImages[2] = (ImageView) rootView.findViewById(R.id.item_gamehall_table_player3);
        playerImages[3] = (ImageView) rootView.findViewById(R.id.item_gamehall_table_player4);
        playerLayouts = new LinearLayout[4];
        playerLayouts[0] = (LinearLayout) rootView.findViewById(R.id.item_gamehall_table_layout1);
        playerLayouts[1] = (LinearLayout) rootView.findViewById(R.id.item_gamehall_table_layout2);
        playerLayouts[2] = (LinearLayout) rootView.findViewById(R.id.item_gamehall_table_layout3);
        playerLayouts[3] = (LinearLayout) rootView.findViewById(R.id.item_gamehall_table_layout4);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        
        // Only the first layout pass redraws; later layout passes leave the table as it is, and
        // further changes go through setSession.
        if (!initialized)
        {
            refreshTable();
            initialized = true;
        }
    }
    
    private void refreshTable()
    {
        // Pending loads are cancelled first so that an image requested for an earlier session
        // cannot finish late and overwrite the new one.
        ImageLoader.getInstance().cancelDisplayTask(gameImage);
        for (ImageView i : playerImages) 
        {
            ImageLoader.getInstance().cancelDisplayTask(i);
        }
        
        // Slot count used when there is no session, or when the session has no player list.
        int pc = 2;
        if (_session != null)
        {
            // maxplayers is used only when a player list exists; clamping to at least 1 keeps the
            // width division below from dividing by zero.
            pc = (_session.players == null) ? pc : _session.gameinfo.maxplayers;
            pc = (pc<1) ? 1 : pc;
            
            ImageLoader.getInstance().displayImage(_session.gameinfo.gamepic, gameImage, Consts.IMGOPTION);
            nameText.setText(_session.gameinfo.name);
            titleText.setText(_session.gameserver.servername);
            titleText.setVisibility(View.VISIBLE);
            
            for (int i=0; i<playerImages.length; ++i)
            {
                ImageView t = playerImages[i];
                GameUser u = null;
                // u stays null for seats past the joined players, and such a seat gets a
                // placeholder icon.
                if (_session.players != null && i < _session.players.size())
                {
                    u = _session.players.get(i);
                }
                
                // Each slot gets an equal share of the row; for example, a width of 300 with pc 3
                // gives each slot 100. All four slots are resized, including those past pc.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(playersLayout.getWidth()/pc, playersLayout.getHeight());
                playerLayouts[i].setLayoutParams(lp);
                
                if (i < pc)
                {
                    if (u != null) 
                    {
                        if (u.headimgurl != null)
                        {
                            String imgUrl = u.headimgurl;
                            // Rewrites the URL's last path segment, for example ".../x/0" to
                            // ".../x/46" and ".../x/100" to ".../x/40"; any other URL is used
                            // unchanged.
                            if (imgUrl.endsWith("/0"))
                            {
                                imgUrl = imgUrl.substring(0, imgUrl.length() - 2) + "/46";
                            }
                            else if (imgUrl.endsWith("/100"))
                            {
                                imgUrl = imgUrl.substring(0, imgUrl.length() - 4) + "/40";
                            }
                            ImageLoader.getInstance().displayImage(imgUrl, t, Consts.PLAYERIMGOPTION);
                        }
                        else
                        {
                            t.setImageResource(R.drawable.ic_launcher);
                        }
                    }
                    else
                    {
                        // The empty-seat icon depends on the game's platform id: joystick at 5 or
                        // above, gamepad below.
                        if (_session.gameinfo.platformid >= 5)
                        {
                            t.setImageResource(R.drawable.gameroom_joystick);
                        }
                        else
                        {
                            t.setImageResource(R.drawable.gameroom_gamepad);
                        }
                    }
                    
                    
                }
                else
                {
                    // Slots at or beyond the table's capacity are blanked.
                    t.setImageResource(R.drawable.empty);
                }
            }
        }
        else
        {
            for (ImageView t : playerImages)
            {
                t.setImageResource(R.drawable.empty);
            }
            gameImage.setImageResource(R.drawable.symera_bg);
            nameText.setText(_context.getString(R.string.create_new_session));
            titleText.setText("");
        }
        
        // The weight sum matches the slot count, so pc 2 without a session gives two equal halves.
        playersLayout.setWeightSum(pc);
        playersLayout.invalidate();
    }
    
    /**
     * Before the first layout pass this only stores the session, and onLayout draws it later.
     */
    public void setSession(GameSession session)
    {
        this._session = session;
        if (initialized)
        {
            refreshTable();
        }
    }

    public ImageView getImageView()
    {
        return gameImage;
    }

    public TextView getTextView()
    {
        return nameText;
    }

    public GameSession getSession()
    {
        return _session;
    }

    public int getTalbeId()
    {
        return tableId;
    }

    public void setTalbeId(int tableId)
    {
        this.tableId = tableId;
    }

}
