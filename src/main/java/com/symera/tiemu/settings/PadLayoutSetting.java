/*
 * Holds one pad layout: a direction control, a list of buttons, a voice button, a list of function
 * buttons and a name. Each of these carries a TiFieldAnnotation id, so TiObjectConverter can turn
 * the object into bytes and back. clone uses that round trip to produce its copy.
 */
package com.symera.tiemu.settings;

import com.symera.tiemu.entry.TiEmuApplication;
import com.brilerix.ticommon.tiutil.TiFieldAnnotation;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

public class PadLayoutSetting implements Cloneable{
    @TiFieldAnnotation(fieldtype = TiFieldAnnotation.TiFieldType.Object, id = 1)
    public DirectionSetting directionSetting = new DirectionSetting();

    @TiFieldAnnotation(fieldtype = TiFieldAnnotation.TiFieldType.ObjectArray, id = 2)
    public ArrayList<ButtonSetting> buttonSettings = new ArrayList<>();

    @TiFieldAnnotation(id = 3)
    public String layoutName;//布局名

    @TiFieldAnnotation(fieldtype = TiFieldAnnotation.TiFieldType.Object, id = 4)
    public VoiceButtonSetting voiceButtonSetting = new VoiceButtonSetting();

    @TiFieldAnnotation(fieldtype = TiFieldAnnotation.TiFieldType.ObjectArray, id = 5)
    public ArrayList<FunctionButtonSetting> functionButtonSetting = new ArrayList<>();

    /**
     * Unlike the other fields, this one carries no TiFieldAnnotation.
     */
    public float globalScale = 1f;

    /**
     * Lets preset constructors in subclasses resolve string resources through the application
     * instance.
     */
    protected static String getString(int resId) {
        return TiEmuApplication.getInstance().getResources().getString(resId);
    }

    @Override
    public Object clone() {
        // The bytes are read back by requesting PadLayoutSetting.class, not the runtime subclass
        // of this object.
        return TiObjectConverter.getObject(PadLayoutSetting.class, TiObjectConverter.getBytes(this));
    }
}
