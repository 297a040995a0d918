/*
 * Builds a default on-screen pad layout for four action buttons. At construction it fills state
 * inherited from PadLayoutSetting with fixed values: a direction control, four lettered buttons, a
 * voice button and two function buttons.
 */
package com.symera.tiemu.settings.platforms;

import com.symera.tiemu.R;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.settings.ButtonSetting;
import com.symera.tiemu.settings.ControlSettingConsts;
import com.symera.tiemu.settings.FunctionButtonSetting;
import com.symera.tiemu.settings.PadLayoutSetting;

public class ArcadeFourButtonSetting extends PadLayoutSetting {


    public ArcadeFourButtonSetting() {

        // The name comes from the application's resources, so the application instance must exist
        // before this constructor runs.
        layoutName = TiEmuApplication.getInstance().getResources().getString(R.string.default_layout);
        directionSetting.direction = 1;
        directionSetting.scale = ControlSettingConsts.SCALE_NORMAL;
        directionSetting.xMargin = 32;
        directionSetting.yMargin = 32;
        directionSetting.alpha = ControlSettingConsts.ALPHA_NORMAL;
        directionSetting.directionTheme = 1;

        // The four buttons form a 2x2 grid, with margins of 16 or 88 on each axis, 72 apart. A and
        // C share x 88, and A and B share y 16. Their codes 16, 32, 64 and 128 are each a distinct
        // single bit.
        buttonSettings.add(new ButtonSetting(2, 88, 16, "A",
                16, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
        buttonSettings.add(new ButtonSetting(2, 16, 16, "B",
                32, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
        buttonSettings.add(new ButtonSetting(2, 88, 88, "C",
                64, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
        buttonSettings.add(new ButtonSetting(2, 16, 88, "D",
                128, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));

        voiceButtonSetting.direction = 2;
        voiceButtonSetting.scale = ControlSettingConsts.SCALE_NORMAL;
        voiceButtonSetting.xMargin = 16;
        voiceButtonSetting.yMargin = 160;
        voiceButtonSetting.alpha = ControlSettingConsts.ALPHA_NORMAL;

        // 65536 and 131072 are bits 16 and 17, so they don't overlap the lettered buttons' bits.
        // Offsets 40 and -40 mirror the two buttons.
        functionButtonSetting.add(new FunctionButtonSetting(3, 40, 65536, getString(R.string.btn_coin), ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
        functionButtonSetting.add(new FunctionButtonSetting(3, -40, 131072, getString(R.string.btn_start), ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
    }
}
