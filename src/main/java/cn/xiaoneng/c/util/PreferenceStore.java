/*
 * Wraps one named SharedPreferences file in private mode with typed getters and setters, and each
 * setter commits at once.
 */
package cn.xiaoneng.c.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class PreferenceStore {
	
	Context context = null;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	
	/**
	 * A null context leaves prefs and editor null, so every later call except hasPrefsFile throws
	 * NullPointerException.
	 */
	public PreferenceStore(Context context,String prefFileName){
		this.context = context;
		if (this.context == null)
		{
			return;
		}
		prefs = this.context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);/* 会保存到/data/data/包名/shared_prefs/目录下 */
		editor = prefs.edit();
	}
	
	
	public boolean hasPrefsFile(Context ctx, String name) {
		// Checks the XML file that SharedPreferences keeps under the app's data directory, for any
		// name and not only this store's file, using the ctx argument rather than the stored
		// context.
		File fd = new File("/data/data/" + ctx.getPackageName() + "/shared_prefs/" + name + ".xml");
		if (fd.exists()) {
			return true;
		}
		return false;
	}

	public boolean hasKey(String key) {
		if (prefs.contains(key)) {
			return true;
		}
		return false;
	}

	// 删除某个键值
	public void remove(String key) {
		if (hasKey(key) == true) {
			// Each write takes a fresh editor; commit blocks until the change is written, and its
			// boolean result is discarded.
			editor = prefs.edit();
			editor.remove(key); /* 删除键为key的键值对 */
			editor.commit();
		}
	}
	
	public void putString(String name, String value) {
		editor = prefs.edit();
		// null is stored as "", so getStringOrNull later returns "" rather than null for that key.
		if (value == null) {
			value = "";
		}
		editor.putString(name, value);
		editor.commit();
	}

	public void putInt(String name, int value) {
		editor = prefs.edit();
		editor.putInt(name, value);
		editor.commit();
	}

	public void putLong(String name, long value) {
		editor = prefs.edit();
		editor.putLong(name, value);
		editor.commit();
	}

	public void putBoolean(String name, boolean value) {
		editor = prefs.edit();
		editor.putBoolean(name, value);
		editor.commit();
	}

	public String getString(String name, String defValue) {
		return prefs.getString(name, defValue);
	}

	public String getStringOrNull(String name) {
		return prefs.getString(name, null);
	}

	public boolean getBoolean(String name) {
		return prefs.getBoolean(name, false);
	}

	public boolean getBoolean(String name, boolean defValue) {
		return prefs.getBoolean(name, defValue);
	}

	public int getInt(String name, int defValue) {
		return prefs.getInt(name, defValue);
	}

	public long getLong(String name) {
		return prefs.getLong(name, 0);
	}
}
