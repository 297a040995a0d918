/*
 * Shows nine save-state slots for the running game as rows of Item_State views, and lets the user
 * save, overwrite, load or delete a slot through confirmation dialogs. initView works out the
 * states directory and each slot's file name, and addStateItem builds each row. Each row's click
 * handler stores its slot in selectedSlot before it opens a dialog. Each dialog acts only when it
 * is dismissed with isOk set to true, and saves and deletes then call initView so the rows match
 * the files on disk. For platform 5, save and load are queued as SDL thread inject events instead
 * of being called directly.
 */
package com.symera.tiemu.emuhelper;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.ArcadeActivity;
import com.symera.tiemu.activity.BaseActivity;
import com.symera.tiemu.activity.dialog.TiAlertDialog;
import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.item.Item_State;
import com.symera.tiemu.sdl.SDLJni;
import com.symera.tiemu.sdl.SDLThread;
import com.symera.tiemu.utils.Consts;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.ticommon.tiutil.TiDateFormatter;

import java.io.File;

public class Control_StateList extends RelativeLayout {
    public static final int LOAD = 0;
    public static final int SAVE = 1;
    private View rootView;
    private LinearLayout stateListView;
    private String _romId; // 游戏的ROMID
    private GameInfo gameInfo;
    /**
     * Created on the thread that constructs the view, so runnables posted from the inject
     * callbacks run initView on that thread.
     */
    private Handler _handler = new Handler();
    /**
     * Set only by initView and read again by deleteStateDialog, so initView must run before any
     * slot action.
     */
    private String statesDir;


    /**
     * Slot of the row tapped last (1 to 9, or 0 before any tap). The dialogs read it when they are
     * dismissed, not when they are opened.
     */
    private int selectedSlot;

    public Control_StateList(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing this as the root attaches the inflated layout directly inside this
        // RelativeLayout.
        rootView = LayoutInflater.from(context).inflate(R.layout.control_statelist, this);
        stateListView = (LinearLayout) rootView.findViewById(R.id.state_list_view);
    }

    /**
     * Rebuilds every row from scratch. Clearing the old rows first stops repeated refreshes after
     * a save or delete from adding duplicate rows.
     */
    public void initView(GameInfo gameInfo, String romId) {
        stateListView.removeAllViews();
        this.gameInfo = gameInfo;
        this._romId = romId;

        selectedSlot = 0;

        // Platform 5 uses ROM_PATH + "states/". Other platforms add their id, so platform 7 gives
        // ROM_PATH + "states7/".
        statesDir = Consts.ROM_PATH;
        if (this.gameInfo.platformid == 5)  //FBA模拟器需要特殊处理
            statesDir = statesDir + "states/";
        else
            statesDir = statesDir + "states" + this.gameInfo.platformid + "/";

        // Slots 1 to 9 map to the suffixes ".001" to ".009". The single "0" padding only holds
        // because i stays below 10.
        for (int i = 1; i < 10; i++) {
            File file;
            // A positive arcade rom index adds "#index": romId "abc", index 2 and slot 3 give
            // "abc#2.003". This check does not look at the platform.
            if (ArcadeActivity.Instance != null && ArcadeActivity.Instance.getRomIndex() > 0) {
                file = new File(statesDir + _romId + "#" + ArcadeActivity.Instance.getRomIndex() + ".00" + i);
            } else {
                file = new File(statesDir + _romId + ".00" + i);
            }
            addStateItem(file, i);
        }
    }

    /**
     * Whether the slot file exists decides the row's focus chain, its handlers, its thumbnail and
     * its labels. The finished row is added to the list at the end.
     */
    private void addStateItem(final File file, final int slot) {
        Item_State item = new Item_State(getContext());

        //对第一项增加向上焦点
        if (slot == 1) {
            // Only the first row links up-focus to the save-state control above the list, so D-pad
            // navigation can leave the list.
            item._saveBtn.setNextFocusUpId(R.id.mask_save_state);
            item._loadBtn.setNextFocusUpId(R.id.mask_save_state);
            item._stateLayout.setNextFocusUpId(R.id.mask_save_state);
        }

        item._saveBtn.setNextFocusRightId(R.id.state_load);
        item._loadBtn.setNextFocusLeftId(R.id.state_save);


        // For an occupied slot, the row body becomes focusable and a tap on it only shows a hint.
        // The save button goes to the overwrite dialog, and a long press on the body goes to the
        // delete dialog.
        if (file.exists()) {
            item._stateLayout.setFocusable(true);
            item._stateLayout.setNextFocusRightId(R.id.state_save);
            item._saveBtn.setNextFocusLeftId(R.id.state_layout);
            item._stateLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    TiEmuApplication.getInstance().shortToast(getResources().getString(R.string.long_click_to_delete));
                }
            });
            item._saveBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedSlot = slot;

                    overwriteStateDialog();
                }
            });
            item._saveBtn.setLongClickable(true);
            //长按存档项删除存档
            item._stateLayout.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    selectedSlot = slot;
                    deleteStateDialog();
                    return true;
                }
            });
        } else {
            // An empty slot gets only the plain save dialog. It has no delete handler and no
            // right-focus link from the row body.
            item._saveBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedSlot = slot;
                    saveStateDialog();
                }
            });
        }
        // Attached on every row, but setloadBtnVisiable(false) below hides the button on empty
        // slots.
        item._loadBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedSlot = slot;

                loadStateDialog();
            }
        });

        // The thumbnail sits next to the state file with a suffix added: "abc.003.png", or
        // "abc.003.bmp" on platform 5.
        File thumbFile;
        //FBA模拟器的状态存档缩略图为bmp格式
        if (gameInfo.platformid == 5)
            thumbFile = new File(file.getAbsolutePath() + ".bmp");
        else
            thumbFile = new File(file.getAbsolutePath() + ".png");

        if (file.exists()) {
            if (thumbFile.exists()) {
                item.getImageView().setImageURI(Uri.fromFile(thumbFile));
            } else {
                // If the state file has no thumbnail, the game's cover picture is used instead.
                // Empty slots get no image at all.
                ImageLoader.getInstance().displayImage(gameInfo.gamepic, item.getImageView(), Consts.IMGOPTION);
            }
        }
        if (file.exists()) {
            // The title is the save-state label with the slot number appended, and the text is the
            // file's last-modified time.
            item.setTitle(getContext().getString(R.string.mask_save_state) + slot);
            item.setText(TiDateFormatter.format(file.lastModified()));
            item.setloadBtnVisiable(true);
        } else {
            item.setTitle(getContext().getString(R.string.empty));
            item.setText("");
            item.setloadBtnVisiable(false);
        }

        stateListView.addView(item);
    }

    /**
     * Confirms a save into an empty slot. All the work happens in the dismiss listener, so
     * cancelling or dismissing by back does nothing.
     */
    private void saveStateDialog() {
        Context context = getContext();
        final TiAlertDialog dialog = new TiAlertDialog(context,
                getContext().getString(R.string.mask_savestate),
                getContext()
                        .getString(R.string.mask_confirm_savestate),
                context.getString(R.string.alertdialog_ok),
                context.getString(R.string.alertdialog_cancel));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // isOk is a Boolean object that may still be null, so it is checked before it is
                // unboxed.
                if (dialog.isOk != null && dialog.isOk) {
                    if (gameInfo.platformid == 5) { //FBA模拟器特殊处理
                        Consts.createDirectory(Consts.ROM_PATH + "states/");

                        // The native statesave runs in the inject event's callback on the SDL
                        // thread, not on the dismiss thread.
                        ArcadeActivity.surfaceView.mSDLThread.addInjectEvent(new SDLThread.ArcadeInjectEvent() {

                            private Runnable refreshRunnable = new Runnable() {
                                public void run() {
                                    initView(gameInfo, _romId);
                                }
                            };

                            public void callback() {
                                SDLJni.statesave(selectedSlot);
                                TiEmuApplication.getInstance().toast(TiEmuApplication.getInstance().getString(R.string.mask_state_saved));
                                ArcadeActivity.Instance.displayTouchPad();
                                // initView touches views, so it is posted to _handler instead of
                                // being called from the callback.
                                _handler.removeCallbacks(refreshRunnable);
                                _handler.post(refreshRunnable);
                            }
                        });

                        // Skips the generic file save below. For platform 5 the list refreshes
                        // only after the callback runs.
                        return;
                    }

                    Consts.createDirectory(Consts.ROM_PATH + "states" + gameInfo.platformid + "/");
                    // The target is ROM_PATH + "states" + platform id + "/" + the activity's rom
                    // id + ".00" + slot. For example, platform 7 and slot 2 give
                    // "states7/<romId>.002".
                    BaseActivity.saveStateIntoFile(Consts.ROM_PATH + "states" + gameInfo.platformid + "/" + BaseActivity.Instance.getRomId() + ".00" + selectedSlot);
                    TiEmuApplication.getInstance().toast(TiEmuApplication.getInstance().getString(R.string.mask_state_saved));

                    BaseActivity.Instance.displayTouchPad();
                    // The list can refresh straight away here, because this branch saves
                    // synchronously on the dismiss thread.
                    initView(gameInfo, _romId);
                }
            }
        });
        dialog.show();
    }

    /**
     * Runs the same save steps as saveStateDialog but with the overwrite title and message. It is
     * reached from the save button of an occupied slot.
     */
    private void overwriteStateDialog() {
        Context context = getContext();
        final TiAlertDialog dialog = new TiAlertDialog(context,
                getContext().getString(R.string.mask_coverstate),
                getContext()
                        .getString(R.string.mask_confirm_coverstate),
                context.getString(R.string.alertdialog_ok),
                context.getString(R.string.alertdialog_cancel));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (dialog.isOk != null && dialog.isOk) {
                    if (gameInfo.platformid == 5) { //FBA模拟器特殊处理
                        Consts.createDirectory(Consts.ROM_PATH + "states/");

                        ArcadeActivity.surfaceView.mSDLThread.addInjectEvent(new SDLThread.ArcadeInjectEvent() {

                            private Runnable refreshRunnable = new Runnable() {
                                public void run() {
                                    initView(gameInfo, _romId);
                                }
                            };

                            public void callback() {
                                SDLJni.statesave(selectedSlot);
                                TiEmuApplication.getInstance().toast(TiEmuApplication.getInstance().getString(R.string.mask_state_saved));
                                ArcadeActivity.Instance.displayTouchPad();
                                _handler.removeCallbacks(refreshRunnable);
                                _handler.post(refreshRunnable);
                            }
                        });

                        return;
                    }

                    Consts.createDirectory(Consts.ROM_PATH + "states" + gameInfo.platformid + "/");
                    BaseActivity.saveStateIntoFile(Consts.ROM_PATH + "states" + gameInfo.platformid + "/" + BaseActivity.Instance.getRomId() + ".00" + selectedSlot);
                    TiEmuApplication.getInstance().toast(TiEmuApplication.getInstance().getString(R.string.mask_state_saved));

                    BaseActivity.Instance.displayTouchPad();
                    initView(gameInfo, _romId);
                }
            }
        });
        dialog.show();
    }

    /**
     * Refuses to load in a non-local session unless Control_Game_Mask's position map has an entry
     * for key 0. It then asks for confirmation before doing anything.
     */
    private void loadStateDialog() {
        if (gameInfo.platformid == 5) {
            if (!ArcadeActivity.Instance.IsLocal && Control_Game_Mask.Instance.getPosMap().get(0) == null) {
                TiEmuApplication.getInstance().toast(TiEmuApplication.getInstance().getString(R.string.only_for_local_game));
                return;
            }
        } else {
            if (!BaseActivity.Instance.IsLocal && Control_Game_Mask.Instance.getPosMap().get(0) == null) {
                TiEmuApplication.getInstance().toast(TiEmuApplication.getInstance().getString(R.string.only_for_local_game));
                return;
            }
        }
        Context context = getContext();
        final TiAlertDialog dialog = new TiAlertDialog(context,
                getContext().getString(R.string.mask_loadstate),
                getContext()
                        .getString(R.string.mask_confirm_loadstate),
                context.getString(R.string.alertdialog_ok),
                context.getString(R.string.alertdialog_cancel));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (dialog.isOk != null && dialog.isOk) {
                    // Platform 5 queues stateload on the SDL thread. Other platforms load the file
                    // at once, from the same path the save writes.
                    if (gameInfo.platformid == 5) { //FBA模拟器特殊处理
                        ArcadeActivity.surfaceView.mSDLThread.addInjectEvent(new SDLThread.ArcadeInjectEvent() {
                            public void callback() {
                                SDLJni.stateload(selectedSlot);
                                TiEmuApplication.getInstance().toast(TiEmuApplication.getInstance().getString(R.string.mask_state_loaded));
                                // After a load in a non-local session, sendRequestState is called
                                // on the activity's NetCore.
                                if (!ArcadeActivity.Instance.IsLocal)
                                    ArcadeActivity.Instance.NetCore.sendRequestState();

                                ArcadeActivity.Instance.displayTouchPad();
                            }
                        });
                    } else {
                        BaseActivity.loadStateFromFile(Consts.ROM_PATH + "states" + gameInfo.platformid + "/" + BaseActivity.Instance.getRomId() + ".00" + selectedSlot);
                        TiEmuApplication.getInstance().toast(TiEmuApplication.getInstance().getString(R.string.mask_state_loaded));

                        if (!BaseActivity.Instance.IsLocal)
                            BaseActivity.Instance.NetCore.sendRequestState();

                        BaseActivity.Instance.displayTouchPad();
                    }
                    // Hides the mask on both branches. For platform 5 this happens right after the
                    // event is queued, before the load itself runs.
                    Control_Game_Mask.Instance.hide();
                }
            }
        });
        dialog.show();
    }

    /**
     * Deletes the selected slot's state file after confirmation, then rebuilds the list.
     */
    private void deleteStateDialog() {
        Context context = getContext();
        final TiAlertDialog dialog = new TiAlertDialog(context,
                getContext().getString(R.string.mask_deletestate),
                getContext()
                        .getString(R.string.mask_confirm_deletestate),
                context.getString(R.string.alertdialog_ok),
                context.getString(R.string.alertdialog_cancel));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (dialog.isOk != null && dialog.isOk) {

                    File fstatesavefile;
                    //FBA 模拟器用子游戏序号来区分
                    if (gameInfo.platformid == 5 && ArcadeActivity.Instance.getRomIndex() > 0) {
                        fstatesavefile = new File(statesDir + _romId + "#" + ArcadeActivity.Instance.getRomIndex() + ".00" + selectedSlot);
                    } else {
                        fstatesavefile = new File(statesDir + _romId + ".00" + selectedSlot);
                    }
                    // A missing file is skipped without notice, and the result of delete() is not
                    // checked. The list is rebuilt either way.
                    if (fstatesavefile.exists()) {
                        fstatesavefile.delete();
                    }
                    initView(gameInfo, _romId);
                }
            }
        });
        dialog.show();
    }
}
