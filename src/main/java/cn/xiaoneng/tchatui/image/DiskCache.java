/*
 * Maps a URL to a file in a cache folder that the constructor picks once: the configured
 * "xn_pic_dir" directory when external storage is mounted, otherwise the app's internal cache
 * directory.
 */
package cn.xiaoneng.tchatui.image;

import android.content.Context;

import java.io.File;

import cn.xiaoneng.tchatui.uiutils.ConfigCache;

public class DiskCache {
	private File cacheDir;
	public DiskCache(Context c){
		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
			String picDirectory = ConfigCache.getConfig().get("xn_pic_dir");
			cacheDir = new File(picDirectory);
		}else{
			cacheDir = c.getCacheDir();
		}
		if (!cacheDir.exists()){
			cacheDir.mkdirs();
		}
	}
	public File getCacheFile(String url){
		// The file name is the URL's hashCode in decimal, so it can be negative, such as "-42".
		String filename = String.valueOf(url.hashCode());
		return new File(cacheDir, filename);
	}
}
