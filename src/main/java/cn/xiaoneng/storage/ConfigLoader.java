/*
 * Reads a fixed set of ten SDK settings from the "xnsdkconfig" preference store into a new map.
 * They cover the online, rd and test server URLs, xn_spname, a trail-session refresh time, and
 * five storage directories. Each key is stored with whatever getStringOrNull returns, so absent
 * settings can appear as entries with null values.
 */
package cn.xiaoneng.storage;

import android.content.Context;

import cn.xiaoneng.c.util.PreferenceStore;

import java.util.HashMap;
import java.util.Map;

/**
 * 配置加载器
 * 负责从"xnsdkconfig"存储加载SDK配置
 */
public class ConfigLoader {

    /**
     * 从"xnsdkconfig"存储加载配置
     * 
     * @param context Context
     * @return 配置Map
     */
    public static Map<String, String> loadConfig(Context context) {
        Map<String, String> config = new HashMap<>();
        try {
            PreferenceStore sp = new PreferenceStore(context, "xnsdkconfig");
            
            config.put("xn_flashserver_url_online", 
                sp.getStringOrNull("xn_flashserver_url_online"));
            config.put("xn_flashserver_url_rd", 
                sp.getStringOrNull("xn_flashserver_url_rd"));
            config.put("xn_flashserver_url_test", 
                sp.getStringOrNull("xn_flashserver_url_test"));
            config.put("xn_spname", 
                sp.getStringOrNull("xn_spname"));
            config.put("xn_trailsessionrefreshtime", 
                sp.getStringOrNull("xn_trailsessionrefreshtime"));
            config.put("xn_pic_dir", 
                sp.getStringOrNull("xn_pic_dir"));
            config.put("xn_pic_thumb_dir", 
                sp.getStringOrNull("xn_pic_thumb_dir"));
            config.put("xn_audio_dir", 
                sp.getStringOrNull("xn_audio_dir"));
            config.put("xn_file_dir", 
                sp.getStringOrNull("xn_file_dir"));
            config.put("xn_pic_user_manage_dir", 
                sp.getStringOrNull("xn_pic_user_manage_dir"));
                
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The map is always non-null; after an exception it holds only the entries added before
        // the failure.
        return config;
    }
}
