/*
 * Builds the compact four-button arcade preset, which PadLayoutSettings registers second under
 * "5_4". Besides the four single buttons it adds four combination buttons. The key value of each
 * combination is the bitwise OR of the single keys it names, so one button carries several key
 * bits.
 */
package com.symera.tiemu.settings.platforms;

import com.symera.tiemu.R;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.settings.ButtonSetting;
import com.symera.tiemu.settings.ControlSettingConsts;
import com.symera.tiemu.settings.FunctionButtonSetting;
import com.symera.tiemu.settings.PadLayoutSetting;

public class ArcadeFourButton51Setting extends PadLayoutSetting {

    public ArcadeFourButton51Setting() {
        super();
        layoutName = TiEmuApplication.getInstance().getResources().getString(R.string.compact_layout);

        directionSetting.direction = 1;
        directionSetting.scale = ControlSettingConsts.SCALE_NORMAL;
        directionSetting.xMargin = 32;
        directionSetting.yMargin = 32;
        directionSetting.alpha = ControlSettingConsts.ALPHA_NORMAL;
        directionSetting.directionTheme = 1;

        // 1 << 1 is 2, the same corner value the five-button presets write as a literal. Offsets
        // use 16, 70 and 124, steps of 54, and the four single buttons take the 2x2 block at 16
        // and 70.
        buttonSettings.add(new ButtonSetting(1 << 1, 70, 70, "A", 16, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
        buttonSettings.add(new ButtonSetting(1 << 1, 70, 16, "B", 32, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
        buttonSettings.add(new ButtonSetting(1 << 1, 16, 70, "C", 64, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
        buttonSettings.add(new ButtonSetting(1 << 1, 16, 16, "D", 128, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));

        // AB is 16 | 32 = 48 and CD is 64 | 128 = 192. They take second argument 124, next to the
        // single buttons.
        buttonSettings.add(new ButtonSetting(1 << 1, 124, 70, "AB", 16 | 32, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
        buttonSettings.add(new ButtonSetting(1 << 1, 124, 16, "CD", 64 | 128, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
        // ABC is 16 | 32 | 64 = 112 and ABCD is 240, every single bit. Both take third argument
        // 124.
        buttonSettings.add(new ButtonSetting(1 << 1, 70, 124, "ABC", 16 | 32 | 64, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
        buttonSettings.add(new ButtonSetting(1 << 1, 16, 124, "ABCD", 16 | 32 | 64 | 128, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));

        voiceButtonSetting.direction = 2;
        voiceButtonSetting.scale = ControlSettingConsts.SCALE_NORMAL;
        voiceButtonSetting.xMargin = 16;
        // 196 is 72 beyond the outermost offset of 124, the same gap the five-button presets leave
        // after their last row.
        voiceButtonSetting.yMargin = 196;
        voiceButtonSetting.alpha = ControlSettingConsts.ALPHA_NORMAL;

        functionButtonSetting.add(new FunctionButtonSetting(3, 40, 0x10000, getString(R.string.btn_coin), ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
        functionButtonSetting.add(new FunctionButtonSetting(3, -40, 0x20000, getString(R.string.btn_start), ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
    }
}
