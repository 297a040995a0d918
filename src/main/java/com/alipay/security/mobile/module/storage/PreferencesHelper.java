/*
 * Reads single string values from, and replaces the whole contents of, a named private
 * SharedPreferences file (mode 0 is MODE_PRIVATE).
 */
package com.alipay.security.mobile.module.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public final class PreferencesHelper {
	public static String getString2(Context context, String pre_file, String key, String defaultValue) {
		SharedPreferences sp = context.getSharedPreferences(pre_file, 0);
		return sp.getString(key, defaultValue);
	}

	public static void saveMap(Context context, String pre_file, Map<String, String> dataMap) {
		SharedPreferences preferences = context.getSharedPreferences(pre_file, 0);
		SharedPreferences.Editor editor = preferences.edit();
		if (editor != null) {
			// Clearing first makes the file hold exactly the map's entries: keys absent from
			// dataMap are removed, and an empty map leaves the file empty.
			editor.clear();
			for (String key : dataMap.keySet()) {
				editor.putString(key, dataMap.get(key));
			}
			// commit() writes synchronously, so the data is stored before saveMap returns.
			editor.commit();
		}

	}

}
