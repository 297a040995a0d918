/*
 * Holds one on-screen button's saved layout, plus the key label and code it sends, and sizes it as
 * a square from its scale field.
 */
package com.symera.tiemu.settings;

import android.content.Context;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class ButtonSetting extends ControlSettingBase {

    @TiFieldAnnotation(id = 10)
    public String keyString;
    @TiFieldAnnotation(id = 11)
    public int keyCode;

    public ButtonSetting() {
    }

    public ButtonSetting(int direction, int xMargin, int yMargin, String keyString, int keyCode, int scale,
            int alpha) {
        this.direction = direction;
        this.xMargin = xMargin;
        this.yMargin = yMargin;
        this.keyString = keyString;
        this.keyCode = keyCode;
        this.scale = scale;
        this.alpha = alpha;

    }
    
    @Override
    public int getWidth(Context context) {
        // Integer division runs before the density multiply: scale 1000 gives 54, times density
        // 2.0 gives 108 px, while scale 700 gives 37, not 37.8.
        return (int) ((54000 * scale / 1000000) * context.getResources()
                .getDisplayMetrics().density);
    }

    @Override
    public int getHeight(Context context) {
        return (int) ((54000 * scale / 1000000) * context.getResources()
                .getDisplayMetrics().density);
    }
}
