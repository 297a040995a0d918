/*
 * Builds the inclined five-button arcade preset by filling, in its constructor, the fields
 * inherited from PadLayoutSetting: the direction control, five face buttons, a voice button and
 * two function buttons. PadLayoutSettings registers it first under "5_5", which makes it that
 * key's default layout.
 */
package com.symera.tiemu.settings.platforms;

import com.symera.tiemu.R;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.settings.ButtonSetting;
import com.symera.tiemu.settings.ControlSettingConsts;
import com.symera.tiemu.settings.FunctionButtonSetting;
import com.symera.tiemu.settings.PadLayoutSetting;

public class ArcadeFiveButtonInclinedSetting extends PadLayoutSetting {

    public ArcadeFiveButtonInclinedSetting() {
        super();
        layoutName = TiEmuApplication.getInstance().getResources().getString(R.string.inclined);
        directionSetting.direction = 1;
        directionSetting.scale = ControlSettingConsts.SCALE_NORMAL;
        directionSetting.xMargin = 32;
        directionSetting.yMargin = 32;
        directionSetting.alpha = ControlSettingConsts.ALPHA_NORMAL;
        directionSetting.directionTheme = 1;

        // Each drop of 72 in the second argument (160, 88, 16) raises the third by 18 (16, 34,
        // 52), which gives the slant. Key values 16, 32 and 64 are distinct single bits.
        buttonSettings.add(new ButtonSetting(2, 160, 16, "A", 16, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
        buttonSettings.add(new ButtonSetting(2, 88, 34, "B", 32, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
        buttonSettings.add(new ButtonSetting(2, 16, 52, "C", 64, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));

        // The X and Y row repeats the A and B second arguments with the third argument 72 higher
        // (88, 106), using keys 128 and 256.
        buttonSettings.add(new ButtonSetting(2, 160, 88, "X", 128, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
        buttonSettings.add(new ButtonSetting(2, 88, 106, "Y", 256, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));

        voiceButtonSetting.direction = 2;
        voiceButtonSetting.scale = ControlSettingConsts.SCALE_NORMAL;
        voiceButtonSetting.xMargin = 16;
        // 178 is 72 beyond the X row's 106, the same gap as between the two rows.
        voiceButtonSetting.yMargin = 178;
        voiceButtonSetting.alpha = ControlSettingConsts.ALPHA_NORMAL;

        // Coin and start share corner 3 and mirror each other with margins 40 and -40. Their key
        // codes 0x10000 and 0x20000 lie above every face-button bit used here.
        functionButtonSetting.add(new FunctionButtonSetting(3, 40, 0x10000, getString(R.string.btn_coin), ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
        functionButtonSetting.add(new FunctionButtonSetting(3, -40, 0x20000, getString(R.string.btn_start), ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
    }
}
