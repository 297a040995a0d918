/*
 * Builds the inclined four-button arcade preset, which PadLayoutSettings registers third under
 * "5_4". The direction control, the voice button's corner and margin 16, and the coin and start
 * buttons are the same as in the compact and cross presets. Only the button positions and the
 * voice button's yMargin differ.
 */
package com.symera.tiemu.settings.platforms;

import com.symera.tiemu.R;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.settings.ButtonSetting;
import com.symera.tiemu.settings.ControlSettingConsts;
import com.symera.tiemu.settings.FunctionButtonSetting;
import com.symera.tiemu.settings.PadLayoutSetting;

public class ArcadeFourButtonInclinedSetting extends PadLayoutSetting {

    public ArcadeFourButtonInclinedSetting() {
        super();
        layoutName = TiEmuApplication.getInstance().getResources().getString(R.string.inclined);

        directionSetting.direction = 1;
        directionSetting.scale = ControlSettingConsts.SCALE_NORMAL;
        directionSetting.xMargin = 32;
        directionSetting.yMargin = 32;
        directionSetting.alpha = ControlSettingConsts.ALPHA_NORMAL;
        directionSetting.directionTheme = 1;

        // The positions are uneven rather than on a grid: A at (132, 16), B at (84, 66), C at (16,
        // 80) and D at (48, 6). The keys stay 16, 32, 64 and 128.
        buttonSettings.add(new ButtonSetting(1 << 1, 132, 16, "A", 16, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
        buttonSettings.add(new ButtonSetting(1 << 1, 84, 66, "B", 32, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
        buttonSettings.add(new ButtonSetting(1 << 1, 16, 80, "C", 64, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
        buttonSettings.add(new ButtonSetting(1 << 1, 48, 6, "D", 128, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));

        // The largest third argument here is 80, and 152 is 72 beyond it, the same gap the other
        // arcade presets leave.
        voiceButtonSetting.direction = 2;
        voiceButtonSetting.scale = ControlSettingConsts.SCALE_NORMAL;
        voiceButtonSetting.xMargin = 16;
        voiceButtonSetting.yMargin = 152;
        voiceButtonSetting.alpha = ControlSettingConsts.ALPHA_NORMAL;

        // Coin and start use the same corner, mirrored margins and key codes as every other arcade
        // preset shown.
        functionButtonSetting.add(new FunctionButtonSetting(3, 40, 0x10000, getString(R.string.btn_coin), ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
        functionButtonSetting.add(new FunctionButtonSetting(3, -40, 0x20000, getString(R.string.btn_start), ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
    }
}
