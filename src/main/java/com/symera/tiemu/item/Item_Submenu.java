/*
 * A focusable menu entry that pairs a text label with an icon, both inflated from one layout into
 * the entry itself. A caller fills it either through setText and setImage, or through setGameType
 * or setPlatform, which map a fixed set of names to a label string and a pair of normal and
 * highlight drawables. Each of setIndex, setGameType and setPlatform replaces the view id, so the
 * last one called decides getId(). The icon swaps its drawable through a focus listener on the
 * image, and setHighLight calls that same listener so the text colour, glow and icon change
 * together. Both constructors run initViews, so the child views exist before any setter is called.
 */
package com.symera.tiemu.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symera.tiemu.R;
import com.symera.tiemu.datamodel.GameType;
import com.symera.tiemu.datamodel.Platform;
import com.symera.tiemu.utils.Consts;

import java.util.Locale;

public class Item_Submenu extends LinearLayout {
	private TextView text;
	private ImageView image;
	private GameType gameType;
	private Platform platform;
	private View rootView;
	private int index;
	
	/**
	 * Read once per instance. Field initializers run after the superclass constructor has set the
	 * context, so getResources() already works here. Light blue is the resting text colour and
	 * blue the highlighted one.
	 */
	private int normalColor = getResources().getColor(R.color.ti_light_blue);
	private int highlightColor = getResources().getColor(R.color.ti_blue);
	
	public Item_Submenu(Context context) {
		super(context);
		// Makes the entry itself a focus target for key or D-pad navigation.
		this.setFocusable(true);
		initViews();
	}
	
	public Item_Submenu(Context context, AttributeSet attributes) {
		super(context, attributes);
		this.setFocusable(true);
		initViews();
	}
	
	private void initViews() {
		// Inflating with this as the root attaches the layout's children to this entry and returns
		// this, so rootView is the entry itself and the lookups below search its new children.
		rootView = LayoutInflater.from(getContext()).inflate(R.layout.item_submenu, this);
		image = (ImageView) rootView.findViewById(R.id.submenu_image);
		text = (TextView) rootView.findViewById(R.id.submenu_text);
	}
	
	public GameType getGameType() {
		return this.gameType;
	}
	
	public void setText(int res_id) {
		this.text.setText(res_id);
	}
	
	public void setIndex(int index) {
		// The index is also used as the view id, but a later setGameType or setPlatform call
		// replaces that id with its own while the index field keeps its value.
		this.index = index;
		this.setId(index);
	}
	
	public int getIndex() {
		return this.index;
	}
	
	/**
	 * The listener swaps the drawable on focus changes. setHighLight also calls it directly, when
	 * one of the three setters has installed a listener.
	 */
	public void setImage(final int normal_res_id, final int highlight_res_id) {
		image.setImageResource(normal_res_id);
		image.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					image.setImageResource(highlight_res_id);
				} else {
					image.setImageResource(normal_res_id);
				}
			}
		});
	}
	
	public void setGameType(GameType type) {
		this.gameType = type;
		// typeid is read before the switch, so a null type fails here. The view id becomes the
		// type's id, replacing any id set by setIndex.
		this.setId(gameType.typeid);
		
		// Matches the stored type name exactly and is case-sensitive. Each known name sets the
		// label, the resting icon and a listener that shows the _hl variant while the image has
		// focus. An unknown name falls to default and leaves the label, the icon and any earlier
		// listener as they were; only the id has changed.
		switch (gameType.typename) {
		case "角色扮演":
			text.setText(getContext().getString(R.string.rpg));
			image.setImageResource(R.drawable.submenu_rpg);
			image.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						image.setImageResource(R.drawable.submenu_rpg_hl);
					} else {
						image.setImageResource(R.drawable.submenu_rpg);
					}
				}
			});
			break;
		case "格斗类":
			text.setText(getContext().getString(R.string.ftg));
			image.setImageResource(R.drawable.submenu_ftg);
			image.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						image.setImageResource(R.drawable.submenu_ftg_hl);
					} else {
						image.setImageResource(R.drawable.submenu_ftg);
					}
				}
			});
			break;
		case "动作类":
			text.setText(getContext().getString(R.string.act));
			image.setImageResource(R.drawable.submenu_act);
			image.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						image.setImageResource(R.drawable.submenu_act_hl);
					} else {
						image.setImageResource(R.drawable.submenu_act);
					}
				}
			});
			break;
		case "策略类":
			text.setText(getContext().getString(R.string.slg));
			image.setImageResource(R.drawable.submenu_slg);
			image.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						image.setImageResource(R.drawable.submenu_slg_hl);
					} else {
						image.setImageResource(R.drawable.submenu_slg);
					}
				}
			});
			break;
		case "射击类":
			text.setText(getContext().getString(R.string.stg));
			image.setImageResource(R.drawable.submenu_stg);
			image.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						image.setImageResource(R.drawable.submenu_stg_hl);
					} else {
						image.setImageResource(R.drawable.submenu_stg);
					}
				}
			});
			break;
		case "赛车类":
			text.setText(getContext().getString(R.string.rac));
			image.setImageResource(R.drawable.submenu_rac);
			image.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						image.setImageResource(R.drawable.submenu_rac_hl);
					} else {
						image.setImageResource(R.drawable.submenu_rac);
					}
				}
			});
			break;
		case "体育类":
			text.setText(getContext().getString(R.string.spt));
			image.setImageResource(R.drawable.submenu_spt);
			image.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						image.setImageResource(R.drawable.submenu_spt_hl);
					} else {
						image.setImageResource(R.drawable.submenu_spt);
					}
				}
			});
			break;
		case "益智类":
			text.setText(getContext().getString(R.string.puz));
			image.setImageResource(R.drawable.submenu_puz);
			image.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						image.setImageResource(R.drawable.submenu_puz_hl);
					} else {
						image.setImageResource(R.drawable.submenu_puz);
					}
				}
			});
			break;
		case "ALL":
			text.setText(getContext().getString(R.string.all));
			image.setImageResource(R.drawable.submenu_all);
			image.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						image.setImageResource(R.drawable.submenu_all_hl);
					} else {
						image.setImageResource(R.drawable.submenu_all);
					}
				}
			});
			break;
		default:
			break;
		}
	}
	
	public Platform getPlatform() {
		return platform;
	}
	
	public void setPlatform(Platform platform) {
		this.platform = platform;
		this.setId(platform.platformid);
		
		// Uppercasing with a fixed English locale makes the match case-insensitive and independent
		// of the device language, so "gba" and "Gba" both reach the GBA case. As with game types,
		// an unmatched name changes nothing but the id.
		switch (platform.platformname.toUpperCase(Locale.ENGLISH)) {
		case "ARCADE":
			text.setText(getContext().getString(R.string.arcade));
			image.setImageResource(R.drawable.submenu_arcade);
			image.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						image.setImageResource(R.drawable.submenu_arcade_hl);
					} else {
						image.setImageResource(R.drawable.submenu_arcade);
					}
				}
			});
			break;
		case "MD":
			text.setText(getContext().getString(R.string.md));
			image.setImageResource(R.drawable.submenu_md);
			image.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						image.setImageResource(R.drawable.submenu_md_hl);
					} else {
						image.setImageResource(R.drawable.submenu_md);
					}
				}
			});
			break;
		case "FC":
			text.setText(getContext().getString(R.string.fc));
			image.setImageResource(R.drawable.submenu_fc);
			image.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						image.setImageResource(R.drawable.submenu_fc_hl);
					} else {
						image.setImageResource(R.drawable.submenu_fc);
					}
				}
			});
			break;
		case "SFC":
			text.setText(getContext().getString(R.string.sfc));
			image.setImageResource(R.drawable.submenu_sfc);
			image.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						image.setImageResource(R.drawable.submenu_sfc_hl);
					} else {
						image.setImageResource(R.drawable.submenu_sfc);
					}
				}
			});
			break;
		case "GBA":
			text.setText(getContext().getString(R.string.gba));
			image.setImageResource(R.drawable.submenu_gba);
			image.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						image.setImageResource(R.drawable.submenu_gba_hl);
					} else {
						image.setImageResource(R.drawable.submenu_gba);
					}
				}
			});
			break;
		// Uses the same label and drawables as the ALL entry in setGameType.
		case "ALL":
			text.setText(getContext().getString(R.string.all));
			image.setImageResource(R.drawable.submenu_all);
			image.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						image.setImageResource(R.drawable.submenu_all_hl);
					} else {
						image.setImageResource(R.drawable.submenu_all);
					}
				}
			});
			break;
		default:
			break;
		}
	}
	
	public void setHighLight(boolean highlight) {
		// Example: at density 3 the shadow radius is 18; at density 4 it would be 24, so the cap
		// of 20 is used instead. Turning the highlight off sets the radius to 0 and restores the
		// resting colour.
		if (highlight) {
			// Shadow radius scales with density but is capped at 20.
			text.setShadowLayer(!(Consts.getDensity(getContext()) * 6.0f > 20.0f) ?
					6.0f * Consts.getDensity(getContext()) : 20.0f,
					0, 0, highlightColor);
			text.setTextColor(highlightColor);
		} else {
			text.setShadowLayer(0, 0, 0, normalColor);
			text.setTextColor(normalColor);
		}
		// Calls the image's focus listener directly, so the icon follows the highlight even when
		// the image does not hold focus. If no setter has installed a listener, the icon stays as
		// it is.
		OnFocusChangeListener listener = image.getOnFocusChangeListener();
		if (listener != null) {
			listener.onFocusChange(image, highlight);
		}
		// Keeps the view's selected state in step with the highlight.
		super.setSelected(highlight);
	}
}
