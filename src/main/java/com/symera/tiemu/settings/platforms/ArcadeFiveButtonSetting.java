/*
 * Builds the five-button arcade preset with buttons on a straight grid, filling the inherited
 * layout fields in its constructor. PadLayoutSettings registers it second under "5_5", so it is an
 * alternative rather than the default for that key.
 */
package com.symera.tiemu.settings.platforms;

import com.symera.tiemu.R;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.settings.ButtonSetting;
import com.symera.tiemu.settings.ControlSettingConsts;
import com.symera.tiemu.settings.FunctionButtonSetting;
import com.symera.tiemu.settings.PadLayoutSetting;

public class ArcadeFiveButtonSetting extends PadLayoutSetting{

    public ArcadeFiveButtonSetting() {
        super();
        layoutName = TiEmuApplication.getInstance().getResources().getString(R.string.default_layout);
        directionSetting.direction = 1;
        directionSetting.scale = ControlSettingConsts.SCALE_NORMAL;
        directionSetting.xMargin = 32;
        directionSetting.yMargin = 32;
        directionSetting.alpha = ControlSettingConsts.ALPHA_NORMAL;
        directionSetting.directionTheme = 1;

        // The buttons form two rows: A, B and C with third argument 16, and X and Y with 88. In
        // each row the second argument steps by 72 (160, 88, 16).
        buttonSettings.add(new ButtonSetting(2, 160, 16, "A", 16, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
        buttonSettings.add(new ButtonSetting(2, 88, 16, "B", 32, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
        buttonSettings.add(new ButtonSetting(2, 16, 16, "C", 64, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
        buttonSettings.add(new ButtonSetting(2, 160, 88, "X", 128, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
        buttonSettings.add(new ButtonSetting(2, 88, 88, "Y", 256, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
        // The voice settings match the inclined five-button preset except for yMargin 160, which
        // is 72 beyond the second row's 88.
        voiceButtonSetting.direction = 2;
        voiceButtonSetting.scale = ControlSettingConsts.SCALE_NORMAL;
        voiceButtonSetting.xMargin = 16;
        voiceButtonSetting.yMargin = 160;
        voiceButtonSetting.alpha = ControlSettingConsts.ALPHA_NORMAL;

        // Same coin and start pair as the other arcade presets: corner 3 and margins 40 and -40.
        // FunctionButtonSetting fixes their vertical margin at 16.
        functionButtonSetting.add(new FunctionButtonSetting(3, 40, 0x10000, getString(R.string.btn_coin), ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
        functionButtonSetting.add(new FunctionButtonSetting(3, -40, 0x20000, getString(R.string.btn_start), ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
    }
}
