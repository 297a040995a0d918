/*
 * Keeps, for each emulator type, a table from a name string to the physical keycodes it maps,
 * loaded from the file <type>.ckeys in the app files directory. The static block creates and loads
 * tables for types 1 to 4 and 6 to 11. setkeys writes or overwrites one name's record and then
 * reloads that type through initMap. Instances from getKeyMap only reference the shared static
 * table, so reloads show through existing instances.
 */
package com.symera.tiemu.utils;

import android.util.SparseArray;

import com.brilerix.ticommon.tiutil.TiFileUtils;
import com.symera.tiemu.entry.TiEmuApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class ComboKeyMap {

    /**
     * A type missing here gives instances a null table, so their lookups return -1 or null.
     */
    static private SparseArray<HashMap<String, SparseArray<PhysicalCombo>>> keyMapsByType = new SparseArray<HashMap<String, SparseArray<PhysicalCombo>>>();
    static {
        keyMapsByType.put(1, new HashMap<String, SparseArray<PhysicalCombo>>());
        ComboKeyMap.initMap(1);
        keyMapsByType.put(2, new HashMap<String, SparseArray<PhysicalCombo>>());
        ComboKeyMap.initMap(2);
        keyMapsByType.put(3, new HashMap<String, SparseArray<PhysicalCombo>>());
        ComboKeyMap.initMap(3);
        keyMapsByType.put(4, new HashMap<String, SparseArray<PhysicalCombo>>());
        ComboKeyMap.initMap(4);
        keyMapsByType.put(6, new HashMap<String, SparseArray<PhysicalCombo>>());
        ComboKeyMap.initMap(6);
        keyMapsByType.put(7, new HashMap<String, SparseArray<PhysicalCombo>>());
        ComboKeyMap.initMap(7);
        keyMapsByType.put(8, new HashMap<String, SparseArray<PhysicalCombo>>());
        ComboKeyMap.initMap(8);
        keyMapsByType.put(9, new HashMap<String, SparseArray<PhysicalCombo>>());
        ComboKeyMap.initMap(9);
        keyMapsByType.put(10, new HashMap<String, SparseArray<PhysicalCombo>>());
        ComboKeyMap.initMap(10);
        keyMapsByType.put(11, new HashMap<String, SparseArray<PhysicalCombo>>());
        ComboKeyMap.initMap(11);
    }

    static public ComboKeyMap getKeyMap(int type){
        return new ComboKeyMap(type);
    }

    static public void initMap(int type){
        // The type must be registered in the static block, because the table is fetched and
        // cleared before the try and an unknown type throws here.
        HashMap<String, SparseArray<PhysicalCombo>> keyMap = keyMapsByType.get(type);
        // Clearing the same HashMap in place, rather than replacing it, keeps existing instances
        // pointing at the current data.
        keyMap.clear();

        // Record layout: the name's bytes up to a newline, then four slots, each a one-byte key
        // followed by a big-endian four-byte int.
        File file = new File(TiEmuApplication.getInstance().getFilesDir().getAbsolutePath() + "/" + type + ".ckeys");
        FileInputStream in = null;
        try {
            if (!file.exists())
                return;
            in = new FileInputStream(file);
            byte[] buffer;
            while (in.available() > 0){
                SparseArray<PhysicalCombo> combos = new SparseArray<PhysicalCombo>();
                StringBuffer emu = new StringBuffer();
                int tmp;
                // Reading the name stops at a newline or at end of file.
                while((tmp = in.read()) != '\n'){
                    if (tmp == -1)
                        break;
                    emu.append((char) tmp);
                }
                int value;
                int key;
                buffer = new byte[4];

                key = in.read();
                in.read(buffer);
                value = ByteBuffer.wrap(buffer).getInt();
                // A key of 0 marks an unused slot; the slot index 0 to 3 and the int go to
                // PhysicalCombo, and a key repeated in a later slot replaces the earlier entry.
                if (key > 0) {
                    combos.put(key, new PhysicalCombo(0, value));
                }

                key = in.read();
                in.read(buffer);
                value = ByteBuffer.wrap(buffer).getInt();
                if (key > 0) {
                    combos.put(key, new PhysicalCombo(1, value));
                }

                key = in.read();
                in.read(buffer);
                value = ByteBuffer.wrap(buffer).getInt();
                if (key > 0) {
                    combos.put(key, new PhysicalCombo(2, value));
                }

                key = in.read();
                in.read(buffer);
                value = ByteBuffer.wrap(buffer).getInt();
                if (key > 0) {
                    combos.put(key, new PhysicalCombo(3, value));
                }
                // A name that appears twice in the file keeps its last record.
                keyMap.put(emu.toString(), combos);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            TiFileUtils.closeQuietly(in);
        }
    }

    static public void setkeys(int emuType, String emuName, int[] keys){
        // An empty array changes nothing; otherwise indices 0 to 7 are read as four key/value
        // pairs.
        if (keys.length <= 0)
            return;

        File file = new File(TiEmuApplication.getInstance().getFilesDir().getAbsolutePath() + "/" + emuType + ".ckeys");
        RandomAccessFile in = null;
        try {
            in = new RandomAccessFile(file, "rwd");
            boolean found = false;
            // On a match, the file pointer sits just after the name's newline, so the writes below
            // overwrite that record's 20 bytes in place.
            while (in.getFilePointer() < in.length()){
                int tmp;
                StringBuffer emu = new StringBuffer();
                while((tmp = in.read()) != '\n'){
                    emu.append((char) tmp);
                }
                if (emu.toString().equals(emuName)){
                    found = true;
                    break;
                }
                else {
                    // skip the 4 key/value records (1 + 4 bytes each)
                    in.skipBytes(20);
                }
            }
            // With no match, the pointer is at end of file, so the name and its slots are
            // appended.
            if (!found){
                in.write((emuName + '\n').getBytes());
            }
            // Each key is written as its low byte only and each value as four big-endian bytes, so
            // the pair 24, 7 becomes 0x18 00 00 00 07.
            for (int i = 0; i < 8; i += 2) {
                in.write(keys[i]);
                in.write(ByteBuffer.allocate(4).putInt(keys[i + 1]).array());
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            TiFileUtils.closeQuietly(in);
            // The table is rebuilt from whatever the file now holds, even when the write failed.
            initMap(emuType);
        }
    }

    private HashMap<String, SparseArray<PhysicalCombo>> keyMap;
    private ComboKeyMap(int type){
        keyMap = ComboKeyMap.keyMapsByType.get(type);
    }

    /**
     * get emu key mapped from specified physical keycode and phone model
     * @param model
     * @param keycode
     * @return the mapped emu key, or -1 if none
     */
    public int getKey(String model, int keycode){
        if (keyMap == null)
            return -1;
        SparseArray<PhysicalCombo> keys = keyMap.get(model);
        if (keys == null)
            return -1;
        PhysicalCombo combo = keys.get(keycode);
        if (combo != null)
            return combo.emuKey;
        else
            return -1;
    }

    public SparseArray<PhysicalCombo> getDeviceKeyMap(String model){
        if (keyMap == null)
            return null;
        // Returns the shared array itself, so changes a caller makes show up in later getKey calls
        // until the next initMap.
        SparseArray<PhysicalCombo> keys = keyMap.get(model);
        if (keys == null)
            return null;
        else
            return keys;
    }
}
