package cn.xiaoneng.c.util;

import cn.xiaoneng.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * 本地文件工具。
 */
public class FileUtils {

    /**
     * Joins dir and name into a file path. dir is used as given, so it must end with a separator.
     */
    public static String buildPath(String dir, String name) {
        // No separator is inserted, so buildPath("a/b", "c") gives "a/bc". readFile instead joins
        // with new File(dir, name), which adds one.
        return dir + name;
    }

    /**
     * Returns the whole file dir+name as UTF-8 text, or null when it is missing or unreadable.
     */
    public static String readFile(String dir, String name) {
        File file = new File(dir, name);
        if (!file.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The file is read in 4096-byte chunks until read returns -1, so a file of any length
            // is read whole.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // The text is decoded once at the end, so a multi-byte UTF-8 character split across
            // two chunks stays intact.
            return out.toString("UTF-8");
        } catch (Exception e) {
            Logger.warn("Exception readFile", e.toString());
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception e) {
            }
        }
    }
}
