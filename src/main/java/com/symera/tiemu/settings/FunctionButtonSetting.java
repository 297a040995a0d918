/*
 * Describes one on-screen function button: its corner, horizontal margin, key code, label, scale
 * and alpha, with a pixel size derived from scale and screen density. Width and height use factors
 * 5 and 2 of the same base.
 */
package com.symera.tiemu.settings;

import android.content.Context;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class FunctionButtonSetting extends ControlSettingBase {
    public FunctionButtonSetting() {
    }

    /**
     * The vertical margin is fixed at 16 whatever the caller passes, and keyName is only assigned
     * when the argument is non-null.
     */
    public FunctionButtonSetting(int corner, int margin, int keyCode, String keyName, int scale, int alpha) {
        this.direction = corner;
        this.xMargin = margin;
        this.yMargin = 16;
        this.keyCode = keyCode;
        if (keyName != null) {
            this.keyName = keyName;
        }
        this.scale = scale;
        this.alpha = alpha;
    }

    @TiFieldAnnotation(id = 10)
    public int keyCode;

    @TiFieldAnnotation(id = 11)
    public String keyName;

    @Override
    public int getWidth(Context context) {
        // The integer product is divided before density is applied, so scale 150 gives 9000000 /
        // 1000000 = 9, then 9 times density.
        return (int) (12000 * 5 * this.scale / 1000000 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public int getHeight(Context context) {
        // With scale 150 this is 3600000 / 1000000, truncated to 3 before multiplying by density.
        return (int) (12000 * 2 * this.scale / 1000000 * context.getResources().getDisplayMetrics().density);
    }
}
