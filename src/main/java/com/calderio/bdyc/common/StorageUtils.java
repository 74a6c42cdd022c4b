/*
 * Returns the absolute path of the shared external storage root as Environment reports it.
 */
package com.calderio.bdyc.common;

import android.os.Environment;

/**
 * 存储路径
 */
public class StorageUtils {

    /**
     * 外部存储的根目录
     */
    public static String getRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

}
