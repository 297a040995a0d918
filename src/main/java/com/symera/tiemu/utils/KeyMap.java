/*
 * Loads per-platform key profiles from binary files in the app's files directory into a static
 * table, writing a default file on first use, and translates Android keycodes into emulator bit
 * flags. The static block registers one HashMap per type id and fills it through the matching init
 * method. Each file is a run of records, a name line then one byte per button, read back as
 * keycode-to-flag pairs. setkeys overwrites or appends one record on disk. Instances from
 * getKeyMap look a keycode up in a named profile, falling back to "default" and then to
 * ComboKeyMap.
 */
package com.symera.tiemu.utils;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;

import com.brilerix.ticommon.tiutil.TiFileUtils;
import com.symera.tiemu.entry.TiEmuApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;

/**
 * 模拟器自定义按键
 * 
 * 格式
 * 每个配置先是一行配置名称，以回车结尾
 * 随后每个按键的映射占一个字节，按照上左下右、各个自定义按键、select、start顺序排列
 * 映射表示某系统键值对应的自定义键值
 */

public class KeyMap {
	    /**
	     * Apart from this zero, each constant is a distinct power of two, so several pressed
	     * buttons can be combined into one int mask.
	     */
	    public static final int KEYCODE_UNKNOWN = 0;

	    public static final int KEYCODE_DPAD_UP = 1;
	    
	    public static final int KEYCODE_DPAD_DOWN = 2;

	    public static final int KEYCODE_DPAD_LEFT = 4;

	    public static final int KEYCODE_DPAD_RIGHT = 8;

	    public static final int KEYCODE_BUTTON_A = 16;
	    
	    public static final int KEYCODE_BUTTON_B = 32;
	
	    public static final int KEYCODE_BUTTON_C = 64;
	    
	    public static final int KEYCODE_BUTTON_X = 128;

	    public static final int KEYCODE_BUTTON_Y = 256;
	    
	    public static final int KEYCODE_BUTTON_Z = 512;
	
	    public static final int KEYCODE_BUTTON_L1 =1024;
	
	    public static final int KEYCODE_BUTTON_R1 = 2048;
	
	    public static final int KEYCODE_BUTTON_L2 = 4096;
	
	    public static final int KEYCODE_BUTTON_R2 = 8192;
	    
	    public static final int KEYCODE_BUTTON_THUMBL = 16384;
	
	    public static final int KEYCODE_BUTTON_THUMBR = 32768;

	    public static final int KEYCODE_BUTTON_SELECT = 65536;

	    public static final int KEYCODE_BUTTON_START = 131072;
	
/**
 * Consulted by getKey only when the profile has no entry for the keycode.
 */
private ComboKeyMap comboKeyMap;
    
    /**
     * Indexed by type id: 1 to 4 for the platform init methods and 6 to 11 for initbuttons(1) to
     * initbuttons(6). Each value maps profile name to a keycode-to-flag table.
     */
    private static SparseArray<HashMap<String, SparseIntArray>> keyMaps=new SparseArray<HashMap<String,SparseIntArray>>(); 
    
    /**
     * The same HashMap object held in keyMaps, so reloading that type updates every existing
     * instance.
     */
    private HashMap<String, SparseIntArray> keys;
    
    /**
     * Each call builds a new instance, but its profile table is the shared static one.
     */
    public static KeyMap getKeyMap(int emu)
    {
    	return new KeyMap(emu);
    }
    
    static{
    	//fc
    	keyMaps.put(1, new HashMap<String, SparseIntArray>());
    	// Each init method fetches its map from keyMaps and clears it, so the put just above must
    	// run first.
    	initfc();
    	//md
    	keyMaps.put(2, new HashMap<String, SparseIntArray>());
    	initmd();
    	//sfc
    	keyMaps.put(3, new HashMap<String, SparseIntArray>());
    	initsfc();
    	//gba
    	keyMaps.put(4, new HashMap<String, SparseIntArray>());
    	initgba();
    	//buttons
    	keyMaps.put(6, new HashMap<String, SparseIntArray>());
    	// initbuttons stores under 5+n, so n = 1 fills type 6 and n = 6 fills type 11.
    	initbuttons(1);
    	keyMaps.put(7, new HashMap<String, SparseIntArray>());
    	initbuttons(2);
    	keyMaps.put(8, new HashMap<String, SparseIntArray>());
    	initbuttons(3);
    	keyMaps.put(9, new HashMap<String, SparseIntArray>());
    	initbuttons(4);
    	keyMaps.put(10, new HashMap<String, SparseIntArray>());
    	initbuttons(5);
    	keyMaps.put(11, new HashMap<String, SparseIntArray>());
    	initbuttons(6);
    }
    
    /**
     * 初始化映射键对
     * @param n	自定义按键的数量
     */
    public static void initbuttons(int n){
    	// Files are named after this id, e.g. n = 3 reads and writes "8.keys".
    	int type=5+n;
    	HashMap<String, SparseIntArray> keys=keyMaps.get(type);
    	// Clearing first means a repeated call reloads the profiles from the file instead of
    	// merging them with stale ones.
    	keys.clear();
    	File f=new File(TiEmuApplication.getInstance().getFilesDir().getAbsolutePath()+"/"+type+".keys");
    	FileOutputStream os=null;
    	FileInputStream is=null;
    	try {
			// Only a missing file gets the default record, so profiles already saved are never
			// overwritten here.
			if(!f.exists()){
				f.createNewFile();
				os=new FileOutputStream(f);
				// Each keycode is stored as its low byte, in the order up, left, down, right,
				// custom buttons, select, start, which must match the read order below.
				os.write("default\n".getBytes());
				//上下左右
				os.write(KeyEvent.KEYCODE_DPAD_UP);
				os.write(KeyEvent.KEYCODE_DPAD_LEFT);
				os.write(KeyEvent.KEYCODE_DPAD_DOWN);
				os.write(KeyEvent.KEYCODE_DPAD_RIGHT);
				//各个自定义按键
				if(n>=1) os.write(KeyEvent.KEYCODE_BUTTON_A);
				// Only the first n custom buttons are written, so a record here is 6 + n bytes
				// after its name line.
				if(n>=2) os.write(KeyEvent.KEYCODE_BUTTON_B);
				if(n>=3) os.write(KeyEvent.KEYCODE_BUTTON_X);
				if(n>=4) os.write(KeyEvent.KEYCODE_BUTTON_Y);
				if(n>=5) os.write(KeyEvent.KEYCODE_BUTTON_L1);
				if(n>=6) os.write(KeyEvent.KEYCODE_BUTTON_R1);
				//功能按键
				os.write(KeyEvent.KEYCODE_BUTTON_SELECT);
				os.write(KeyEvent.KEYCODE_BUTTON_START);
				os.close();
			}
			is=new FileInputStream(f);
			// Each pass consumes one whole record, a name line plus its fixed byte count, until no
			// bytes remain.
			while(is.available()>0){
				SparseIntArray keyMap=new SparseIntArray();
				//取得映射的自定义按键的名称
				StringBuffer buffer=new StringBuffer();
				int read;
				// The name ends at '\n' or end of file, and each byte becomes one char.
				while((read=is.read())!=-1&&(char) read!='\n'){
					buffer.append((char) read);
				}
				//上下左右
				keyMap.put(is.read(), KEYCODE_DPAD_UP);
				// The byte read is the key and the emulator flag is the value; if two slots hold
				// the same keycode, the later slot's flag wins.
				keyMap.put(is.read(), KEYCODE_DPAD_LEFT);
				keyMap.put(is.read(), KEYCODE_DPAD_DOWN);
				keyMap.put(is.read(), KEYCODE_DPAD_RIGHT);
				//各个自定义按键
				if(n>=1) keyMap.put(is.read(), KEYCODE_BUTTON_A);
				if(n>=2) keyMap.put(is.read(), KEYCODE_BUTTON_B);
				// Slots are matched by position, so in the default file the third custom byte,
				// BUTTON_X, maps to KEYCODE_BUTTON_C (64).
				if(n>=3) keyMap.put(is.read(), KEYCODE_BUTTON_C);
				if(n>=4) keyMap.put(is.read(), KEYCODE_BUTTON_X);
				if(n>=5) keyMap.put(is.read(), KEYCODE_BUTTON_Y);
				if(n>=6) keyMap.put(is.read(), KEYCODE_BUTTON_Z);
				//功能按键
				keyMap.put(is.read(), KEYCODE_BUTTON_SELECT);
				keyMap.put(is.read(), KEYCODE_BUTTON_START);
				// A later record with the same name replaces an earlier one.
				keys.put(buffer.toString(), keyMap);
			}
			is.close();
		} catch (Exception e) {
			// On an I/O error the map keeps whatever records were read before it.
			e.printStackTrace();
		} finally {
			TiFileUtils.closeQuietly(os);
			TiFileUtils.closeQuietly(is);
		}
    }
    
    /**
     * 初始化映射键对
     */
    public static void initsfc(){
    	// Records here hold six custom buttons, 12 bytes after the name line.
    	int type=3;
    	HashMap<String, SparseIntArray> keys=keyMaps.get(type);
    	keys.clear();
    	File f=new File(TiEmuApplication.getInstance().getFilesDir().getAbsolutePath()+"/3.keys");
    	FileOutputStream os=null;
    	FileInputStream is=null;
    	try {
			if(!f.exists()){
				f.createNewFile();
				os=new FileOutputStream(f);
				os.write("default\n".getBytes());
				//上下左右
				os.write(KeyEvent.KEYCODE_DPAD_UP);
				os.write(KeyEvent.KEYCODE_DPAD_LEFT);
				os.write(KeyEvent.KEYCODE_DPAD_DOWN);
				os.write(KeyEvent.KEYCODE_DPAD_RIGHT);
				//各个自定义按键
				os.write(KeyEvent.KEYCODE_BUTTON_A);
				os.write(KeyEvent.KEYCODE_BUTTON_B);
				os.write(KeyEvent.KEYCODE_BUTTON_X);
				os.write(KeyEvent.KEYCODE_BUTTON_Y);
				os.write(KeyEvent.KEYCODE_BUTTON_L1);
				os.write(KeyEvent.KEYCODE_BUTTON_R1);
				//功能按键
				os.write(KeyEvent.KEYCODE_BUTTON_SELECT);
				os.write(KeyEvent.KEYCODE_BUTTON_START);
				os.close();
			}
			is=new FileInputStream(f);
			while(is.available()>0){
				SparseIntArray keyMap=new SparseIntArray();
				//取得映射的自定义按键的名称
				StringBuffer buffer=new StringBuffer();
				int read;
				while((read=is.read())!=-1&&(char) read!='\n'){
					buffer.append((char) read);
				}
				//上下左右
				keyMap.put(is.read(), KEYCODE_DPAD_UP);
				keyMap.put(is.read(), KEYCODE_DPAD_LEFT);
				keyMap.put(is.read(), KEYCODE_DPAD_DOWN);
				keyMap.put(is.read(), KEYCODE_DPAD_RIGHT);
				//各个自定义按键
				keyMap.put(is.read(), KEYCODE_BUTTON_A);
				keyMap.put(is.read(), KEYCODE_BUTTON_B);
				keyMap.put(is.read(), KEYCODE_BUTTON_C);
				keyMap.put(is.read(), KEYCODE_BUTTON_X);
				keyMap.put(is.read(), KEYCODE_BUTTON_Y);
				keyMap.put(is.read(), KEYCODE_BUTTON_Z);
				//功能按键
				keyMap.put(is.read(), KEYCODE_BUTTON_SELECT);
				keyMap.put(is.read(), KEYCODE_BUTTON_START);
				keys.put(buffer.toString(), keyMap);
			}
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			TiFileUtils.closeQuietly(os);
			TiFileUtils.closeQuietly(is);
		}
    }
    
  /**
   * 初始化映射键对
   */
  public static void initgba(){
  	// Records here hold four custom buttons, 10 bytes after the name line; by position, default L1
  	// and R1 map to KEYCODE_BUTTON_C and KEYCODE_BUTTON_X.
  	int type=4;
  	HashMap<String, SparseIntArray> keys=keyMaps.get(type);
  	keys.clear();
  	File f=new File(TiEmuApplication.getInstance().getFilesDir().getAbsolutePath()+"/4.keys");
  	FileOutputStream os=null;
  	FileInputStream is=null;
  	try {
			if(!f.exists()){
				f.createNewFile();
				os=new FileOutputStream(f);
				os.write("default\n".getBytes());
				//上下左右
				os.write(KeyEvent.KEYCODE_DPAD_UP);
				os.write(KeyEvent.KEYCODE_DPAD_LEFT);
				os.write(KeyEvent.KEYCODE_DPAD_DOWN);
				os.write(KeyEvent.KEYCODE_DPAD_RIGHT);
				//各个自定义按键
				os.write(KeyEvent.KEYCODE_BUTTON_A);
				os.write(KeyEvent.KEYCODE_BUTTON_B);
				os.write(KeyEvent.KEYCODE_BUTTON_L1);
				os.write(KeyEvent.KEYCODE_BUTTON_R1);
				//功能按键
				os.write(KeyEvent.KEYCODE_BUTTON_SELECT);
				os.write(KeyEvent.KEYCODE_BUTTON_START);
				os.close();
			}
			is=new FileInputStream(f);
			while(is.available()>0){
				SparseIntArray keyMap=new SparseIntArray();
				//取得映射的自定义按键的名称
				StringBuffer buffer=new StringBuffer();
				int read;
				while((read=is.read())!=-1&&(char) read!='\n'){
					buffer.append((char) read);
				}
				//上下左右
				keyMap.put(is.read(), KEYCODE_DPAD_UP);
				keyMap.put(is.read(), KEYCODE_DPAD_LEFT);
				keyMap.put(is.read(), KEYCODE_DPAD_DOWN);
				keyMap.put(is.read(), KEYCODE_DPAD_RIGHT);
				//各个自定义按键
				keyMap.put(is.read(), KEYCODE_BUTTON_A);
				keyMap.put(is.read(), KEYCODE_BUTTON_B);
				keyMap.put(is.read(), KEYCODE_BUTTON_C);
				keyMap.put(is.read(), KEYCODE_BUTTON_X);
				//功能按键
				keyMap.put(is.read(), KEYCODE_BUTTON_SELECT);
				keyMap.put(is.read(), KEYCODE_BUTTON_START);
				keys.put(buffer.toString(), keyMap);
			}
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			TiFileUtils.closeQuietly(os);
			TiFileUtils.closeQuietly(is);
		}
  }
    
    
    /**
     * 初始化映射键对
     */
    public static void initmd(){
    	// Same 12-byte record layout as initsfc, stored in "2.keys".
    	int type=2;
    	HashMap<String, SparseIntArray> keys=keyMaps.get(type);
    	keys.clear();
    	File f=new File(TiEmuApplication.getInstance().getFilesDir().getAbsolutePath()+"/2.keys");
    	FileOutputStream os=null;
    	FileInputStream is=null;
    	try {
			if(!f.exists()){
				f.createNewFile();
				os=new FileOutputStream(f);
				os.write("default\n".getBytes());
				//上下左右
				os.write(KeyEvent.KEYCODE_DPAD_UP);
				os.write(KeyEvent.KEYCODE_DPAD_LEFT);
				os.write(KeyEvent.KEYCODE_DPAD_DOWN);
				os.write(KeyEvent.KEYCODE_DPAD_RIGHT);
				//各个自定义按键
				os.write(KeyEvent.KEYCODE_BUTTON_A);
				os.write(KeyEvent.KEYCODE_BUTTON_B);
				os.write(KeyEvent.KEYCODE_BUTTON_X);
				os.write(KeyEvent.KEYCODE_BUTTON_Y);
				os.write(KeyEvent.KEYCODE_BUTTON_L1);
				os.write(KeyEvent.KEYCODE_BUTTON_R1);
				//功能按键
				os.write(KeyEvent.KEYCODE_BUTTON_SELECT);
				os.write(KeyEvent.KEYCODE_BUTTON_START);
				os.close();
			}
			is=new FileInputStream(f);
			while(is.available()>0){
				SparseIntArray keyMap=new SparseIntArray();
				//取得映射的自定义按键的名称
				StringBuffer buffer=new StringBuffer();
				int read;
				while((read=is.read())!=-1&&(char) read!='\n'){
					buffer.append((char) read);
				}
				//上下左右
				keyMap.put(is.read(), KEYCODE_DPAD_UP);
				keyMap.put(is.read(), KEYCODE_DPAD_LEFT);
				keyMap.put(is.read(), KEYCODE_DPAD_DOWN);
				keyMap.put(is.read(), KEYCODE_DPAD_RIGHT);
				//各个自定义按键
				keyMap.put(is.read(), KEYCODE_BUTTON_A);
				keyMap.put(is.read(), KEYCODE_BUTTON_B);
				keyMap.put(is.read(), KEYCODE_BUTTON_C);
				keyMap.put(is.read(), KEYCODE_BUTTON_X);
				keyMap.put(is.read(), KEYCODE_BUTTON_Y);
				keyMap.put(is.read(), KEYCODE_BUTTON_Z);
				//功能按键
				keyMap.put(is.read(), KEYCODE_BUTTON_SELECT);
				keyMap.put(is.read(), KEYCODE_BUTTON_START);
				keys.put(buffer.toString(), keyMap);
			}
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			TiFileUtils.closeQuietly(os);
			TiFileUtils.closeQuietly(is);
		}
    }
    
    /**
     * 初始化映射键对
     */
    public static void initfc(){
    	// Records here hold four custom buttons, 10 bytes after the name line; by position,
    	// default X maps to KEYCODE_BUTTON_C and Y to KEYCODE_BUTTON_X.
    	int type=1;
    	HashMap<String, SparseIntArray> keys=keyMaps.get(type);
    	keys.clear();
    	File f=new File(TiEmuApplication.getInstance().getFilesDir().getAbsolutePath()+"/1.keys");
    	FileOutputStream os=null;
    	FileInputStream is=null;
    	try {
			if(!f.exists()){
				f.createNewFile();
				os=new FileOutputStream(f);
				os.write("default\n".getBytes());
				//上下左右
				os.write(KeyEvent.KEYCODE_DPAD_UP);
				os.write(KeyEvent.KEYCODE_DPAD_LEFT);
				os.write(KeyEvent.KEYCODE_DPAD_DOWN);
				os.write(KeyEvent.KEYCODE_DPAD_RIGHT);
				//各个自定义按键
				os.write(KeyEvent.KEYCODE_BUTTON_A);
				os.write(KeyEvent.KEYCODE_BUTTON_B);
				os.write(KeyEvent.KEYCODE_BUTTON_X);
				os.write(KeyEvent.KEYCODE_BUTTON_Y);
				//功能按键
				os.write(KeyEvent.KEYCODE_BUTTON_SELECT);
				os.write(KeyEvent.KEYCODE_BUTTON_START);
				os.close();
			}
			is=new FileInputStream(f);
			while(is.available()>0){
				SparseIntArray keyMap=new SparseIntArray();
				//取得映射的自定义按键的名称
				StringBuffer buffer=new StringBuffer();
				int read;
				while((read=is.read())!=-1&&(char) read!='\n'){
					buffer.append((char) read);
				}
				//上下左右
				keyMap.put(is.read(), KEYCODE_DPAD_UP);
				keyMap.put(is.read(), KEYCODE_DPAD_LEFT);
				keyMap.put(is.read(), KEYCODE_DPAD_DOWN);
				keyMap.put(is.read(), KEYCODE_DPAD_RIGHT);
				//各个自定义按键
				keyMap.put(is.read(), KEYCODE_BUTTON_A);
				keyMap.put(is.read(), KEYCODE_BUTTON_B);
				keyMap.put(is.read(), KEYCODE_BUTTON_C);
				keyMap.put(is.read(), KEYCODE_BUTTON_X);
				//功能按键
				keyMap.put(is.read(), KEYCODE_BUTTON_SELECT);
				keyMap.put(is.read(), KEYCODE_BUTTON_START);
				keys.put(buffer.toString(), keyMap);
			}
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			TiFileUtils.closeQuietly(os);
			TiFileUtils.closeQuietly(is);
		}
    }
    
    /**
     * 修改配置
     * @param type
     * @param name
     * @param keys
     */
    public static void setkeys(int type,String name,int[] keys){
    	// An empty array leaves the file untouched. This method only writes to disk; the in-memory
    	// table changes only when the type's init method runs again.
    	if(keys.length<=0) return;
    	File f=new File(TiEmuApplication.getInstance().getFilesDir().getAbsolutePath()+"/"+type+".keys");
    	RandomAccessFile ras=null;
    	try {
    		// "rwd" mode opens the file for reading and writing and writes content to the device
    		// synchronously.
    		ras=new RandomAccessFile(f,"rwd");
    		boolean a=false;
    		//查找
    		while(ras.getFilePointer()<ras.length()){
    			//取得映射的自定义按键的名称
				StringBuffer buffer=new StringBuffer();
				char c;
				// Reads one name line byte by byte, leaving the pointer on the first key byte of
				// that record.
				while((c=(char) ras.read())!='\n'){
					buffer.append(c);
				}
				if(buffer.toString().equals(name)){
					a=true;
					break;
				}else{
					// Skips the other record's key bytes; Consts.KEYNUM[type] must equal the byte
					// count the init method reads for this type, or the next name is read from
					// inside a record.
					ras.skipBytes(Consts.KEYNUM[type]);
				}
    		}
    		// If the name was found, the pointer sits on that record's key bytes and they are
    		// overwritten in place; otherwise the scan ended at end of file and a new record is
    		// appended.
    		if(!a) ras.write((name+"\n").getBytes());
			int n=Consts.KEYNUM[type];
			// Exactly KEYNUM bytes are written: a short array is padded with KEYCODE_UNKNOWN (0)
			// and extra entries are dropped, e.g. 8 keys for a count of 10 leave two zero bytes.
			for(int i=0;i<n;i++){
				if(i<keys.length)
					ras.write(keys[i]);
				else
					ras.write(KEYCODE_UNKNOWN);
			}
    		ras.close();
    	}catch (Exception e) {
    		e.printStackTrace();
    	} finally {
    		TiFileUtils.closeQuietly(ras);
    	}
    }

    private KeyMap(int type) {
        // Holds a reference to the shared static table, not a copy.
        this.keys = (HashMap<String, SparseIntArray>)keyMaps.get(type);
        this.comboKeyMap = ComboKeyMap.getKeyMap(type);
    }
    
    public int getKey(String name,int key)
    {
    	// -1 means no mapping; it is also the result for a type id with no registered table.
    	if(keys == null) return -1;
    	SparseIntArray k = (SparseIntArray)keys.get(name);
    	if(k == null)
    	{
    		// An unknown profile name falls back to the profile named "default".
    		k = (SparseIntArray)keys.get("default");
    	}
    	// -1 is the miss sentinel, distinct from every flag because none of them is negative.
    	Integer i = k.get(key, -1);
    	// On a hit the emulator flag is returned; on a miss the same name and keycode go to the
    	// combo map.
    	if(i!=null && i != -1)
    	{
    		return i.intValue();
    	}
    	//若找不到，查询组合键
    	return comboKeyMap.getKey(name,key);
    	
    }
	
}
