/*
 * Builds the cross four-button arcade preset, which PadLayoutSettings registers last under "5_4".
 * Its constructor fills the inherited fields the same way as the other four-button arcade presets,
 * except that the four buttons are placed in a diamond.
 */
package com.symera.tiemu.settings.platforms;

import com.symera.tiemu.R;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.settings.ButtonSetting;
import com.symera.tiemu.settings.ControlSettingConsts;
import com.symera.tiemu.settings.FunctionButtonSetting;
import com.symera.tiemu.settings.PadLayoutSetting;

public class ArcadeFourButtonCrossSetting extends PadLayoutSetting {

    public ArcadeFourButtonCrossSetting() {
        super();
        layoutName = TiEmuApplication.getInstance().getResources().getString(R.string.cross);

        directionSetting.direction = 1;
        directionSetting.scale = ControlSettingConsts.SCALE_NORMAL;
        directionSetting.xMargin = 32;
        directionSetting.yMargin = 32;
        directionSetting.alpha = ControlSettingConsts.ALPHA_NORMAL;
        directionSetting.directionTheme = 1;

        // The four positions surround (70, 70), which is left empty. B and C differ only in the
        // third argument (16, 124), and D and A only in the second (16, 124). Key values match the
        // other four-button presets, so A is 16 and D is 128 wherever they sit.
        buttonSettings.add(new ButtonSetting(1 << 1, 70, 16, "B", 32, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
        buttonSettings.add(new ButtonSetting(1 << 1, 16, 70, "D", 128, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
        buttonSettings.add(new ButtonSetting(1 << 1, 70, 124, "C", 64, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
        buttonSettings.add(new ButtonSetting(1 << 1, 124, 70, "A", 16, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));

        // yMargin 196 matches the compact preset and is 72 beyond the outermost offset of 124.
        voiceButtonSetting.direction = 2;
        voiceButtonSetting.scale = ControlSettingConsts.SCALE_NORMAL;
        voiceButtonSetting.xMargin = 16;
        voiceButtonSetting.yMargin = 196;
        voiceButtonSetting.alpha = ControlSettingConsts.ALPHA_NORMAL;

        // Same coin and start pair as the other arcade presets, mirrored at margins 40 and -40 in
        // corner 3.
        functionButtonSetting.add(new FunctionButtonSetting(3, 40, 0x10000, getString(R.string.btn_coin), ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
        functionButtonSetting.add(new FunctionButtonSetting(3, -40, 0x20000, getString(R.string.btn_start), ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
    }
}
