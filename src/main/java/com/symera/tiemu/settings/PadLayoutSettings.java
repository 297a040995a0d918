/*
 * Keeps the built-in pad layout presets in a static map whose keys are "platform_bt" strings, and
 * serves layouts from it. The static block fills the map through init when the class loads.
 * getCurrentSetting first tries a layout saved in the app's files directory and otherwise falls
 * back to the first preset for the key. getInitialSettings returns every preset for a key. Both
 * hand out clones, so callers can edit what they get without touching the shared presets.
 */
package com.symera.tiemu.settings;

import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.settings.platforms.ArcadeFiveButtonInclinedSetting;
import com.symera.tiemu.settings.platforms.ArcadeFiveButtonSetting;
import com.symera.tiemu.settings.platforms.ArcadeFourButton51Setting;
import com.symera.tiemu.settings.platforms.ArcadeFourButtonCrossSetting;
import com.symera.tiemu.settings.platforms.ArcadeFourButtonInclinedSetting;
import com.symera.tiemu.settings.platforms.ArcadeFourButtonSetting;
import com.symera.tiemu.settings.platforms.ArcadeOneButtonSetting;
import com.symera.tiemu.settings.platforms.ArcadeSixButtonInclinedSetting;
import com.symera.tiemu.settings.platforms.ArcadeSixButtonSetting;
import com.symera.tiemu.settings.platforms.ArcadeThreeButtonSetting;
import com.symera.tiemu.settings.platforms.ArcadeThreeButtonTriangleSetting;
import com.symera.tiemu.settings.platforms.ArcadeTwoButtonSetting;
import com.symera.tiemu.settings.platforms.FCDefaultSetting;
import com.symera.tiemu.settings.platforms.FCTriggerSetting;
import com.symera.tiemu.settings.platforms.GBAFourButtonDefaultSetting;
import com.symera.tiemu.settings.platforms.MDSixButtonDefaultSetting;
import com.symera.tiemu.settings.platforms.MDSixButtonInclinedSetting;
import com.symera.tiemu.settings.platforms.MDThreeButtonDefaultSetting;
import com.symera.tiemu.settings.platforms.MDThreeButtonInclinedSetting;
import com.symera.tiemu.settings.platforms.SFCSixButtonCrossSetting;
import com.symera.tiemu.settings.platforms.SFCSixButtonDefaultSetting;
import com.symera.tiemu.settings.platforms.SFCSixButtonVerticalSetting;
import com.brilerix.ticommon.tiutil.TiFileUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class PadLayoutSettings {

    /**
     * Maps keys such as "5_4" to preset lists. List order matters because index 0 is the default
     * layout that getCurrentSetting falls back to.
     */
    private static final HashMap<String, ArrayList<PadLayoutSetting>> settingsByKey = new HashMap<>();

    static {
        // Runs when the class is initialised, so the map is filled before any lookup.
        init();
    }

    /**
     * Tries the most specific file first. For platform 5, bt 4 and btx 0 it reads the files-dir
     * path plus "/5_4_0.layout", and only if that yields null does it read "/5_4.layout". The
     * result is null when both loads return null.
     */
    private static PadLayoutSetting loadSavedSetting(int platform, int bt, int btx) {

        String path = TiEmuApplication.getInstance().getFilesDir().getAbsolutePath();
        String fileName = String.format("/%d_%d_%d.layout", platform, bt, btx);
        PadLayoutSetting result = TiFileUtils.loadObjectFromFile(PadLayoutSetting.class, path + fileName);
        if (result == null) {
            path = TiEmuApplication.getInstance().getFilesDir().getAbsolutePath();
            fileName = String.format("/%d_%d.layout", platform, bt);
            result = TiFileUtils.loadObjectFromFile(PadLayoutSetting.class, path + fileName);
        }
        return result;
    }

    /**
     * A saved file takes priority over presets. Without one, the first preset registered for
     * platform and bt is used. The result is null when there is neither a saved file nor a preset
     * for the key.
     */
    public static PadLayoutSetting getCurrentSetting(int platform, int bt, int btx) {
        PadLayoutSetting result = loadSavedSetting(platform, bt, btx);
        if (result == null) {
            // btx is not part of the key, so every btx value of a platform and bt falls back to
            // the same presets.
            String key = String.format("%d_%d", platform, bt);
            ArrayList<PadLayoutSetting> settings = settingsByKey.get(key);
            if (settings != null && settings.size() > 0)
                result = settings.get(0);
            else
                result = null;
        }

        // Cloning keeps callers from changing the preset object held in settingsByKey.
        if (result != null)
            result = (PadLayoutSetting) result.clone();
        return result;
    }

    /**
     * Returns a new list of copies of every preset for the key, in registration order. The pair
     * must be registered: for an unknown key settingsByKey.get returns null and the for loop
     * throws NullPointerException.
     */
    public static ArrayList<PadLayoutSetting> getInitialSettings(int platform, int bt) {
        String key = String.format("%d_%d", platform, bt);
        ArrayList<PadLayoutSetting> settings = settingsByKey.get(key);
        ArrayList<PadLayoutSetting> result = new ArrayList<>();
        for (PadLayoutSetting setting : settings) {
            result.add((PadLayoutSetting) setting.clone());
        }
        return result;
    }

    public static void init() {
        // Clearing first means a repeat call starts from an empty map and creates fresh preset
        // objects.
        settingsByKey.clear();
        //FC
        {
            ArrayList<PadLayoutSetting> settings = new ArrayList<>();
            // The list is put into the map before it is filled. The map holds that same list
            // object, so the adds that follow show up through the map.
            settingsByKey.put("1_2", settings);
            // FCTriggerSetting is added first, so it is the default that getCurrentSetting returns
            // for "1_2".
            settings.add(new FCTriggerSetting());
            settings.add(new FCDefaultSetting());
        }

        //MD
        {
            ArrayList<PadLayoutSetting> settings = new ArrayList<>();
            settingsByKey.put("2_6", settings);
            // MDSixButtonInclinedSetting sits at index 0 and so is the default for "2_6"; the
            // other three are alternatives.
            settings.add(new MDSixButtonInclinedSetting());
            settings.add(new MDSixButtonDefaultSetting());
            settings.add(new MDThreeButtonInclinedSetting());
            settings.add(new MDThreeButtonDefaultSetting());

        }

        //SFC
        {
            ArrayList<PadLayoutSetting> settings = new ArrayList<>();
            settingsByKey.put("3_6", settings);
            settings.add(new SFCSixButtonDefaultSetting());
            settings.add(new SFCSixButtonVerticalSetting());
            settings.add(new SFCSixButtonCrossSetting());
        }
        //GBA
        {
            ArrayList<PadLayoutSetting> settings = new ArrayList<>();
            settingsByKey.put("4_4", settings);
            settings.add(new GBAFourButtonDefaultSetting());
        }
        //ARCADE
        {
            // The one variable is reused, but each inner block assigns a new ArrayList before put,
            // so every arcade key gets its own list.
            ArrayList<PadLayoutSetting> settings;

            {
                settings = new ArrayList<>();
                settingsByKey.put("5_1", settings);
                settings.add(new ArcadeOneButtonSetting());
            }

            {
                settings = new ArrayList<>();
                settingsByKey.put("5_2", settings);
                settings.add(new ArcadeTwoButtonSetting());
            }

            {
                settings = new ArrayList<>();
                settingsByKey.put("5_3", settings);
                settings.add(new ArcadeThreeButtonSetting());
                settings.add(new ArcadeThreeButtonTriangleSetting());
            }

            {
                settings = new ArrayList<>();
                settingsByKey.put("5_4", settings);
                // ArcadeFourButtonSetting is the default for "5_4"; the other three are returned
                // only through getInitialSettings.
                settings.add(new ArcadeFourButtonSetting());
                settings.add(new ArcadeFourButton51Setting());
                settings.add(new ArcadeFourButtonInclinedSetting());
                settings.add(new ArcadeFourButtonCrossSetting());
            }

            {
                settings = new ArrayList<>();
                settingsByKey.put("5_5", settings);
                settings.add(new ArcadeFiveButtonInclinedSetting());
                settings.add(new ArcadeFiveButtonSetting());
            }

            {
                settings = new ArrayList<>();
                settingsByKey.put("5_6", settings);
                settings.add(new ArcadeSixButtonInclinedSetting());
                settings.add(new ArcadeSixButtonSetting());
            }
        }
    }

}
