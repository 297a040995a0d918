/*
 * Describes the square voice button: its corner, horizontal and vertical margins, scale and alpha.
 * Width and height are both 54000 times scale over 1000000 in integer math, then times display
 * density.
 */
package com.symera.tiemu.settings;

import android.content.Context;

public class VoiceButtonSetting extends ControlSettingBase {
    public VoiceButtonSetting() {

    }

    public VoiceButtonSetting(int corner, int margin, int vMargin, int scale, int alpha) {
        this.direction = corner;
        this.xMargin = margin;
        this.yMargin = vMargin;
        this.scale = scale;
        this.alpha = alpha;
    }

    @Override
    public int getWidth(Context context) {
        // For scale 100 this gives 5400000 / 1000000, truncated to 5, then multiplied by density.
        return (int) (54000 * this.scale / 1000000 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public int getHeight(Context context) {
        return (int) (54000 * this.scale / 1000000 * context.getResources().getDisplayMetrics().density);
    }
}
