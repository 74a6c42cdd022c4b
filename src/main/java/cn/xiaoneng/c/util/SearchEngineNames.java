/*
 * Maps a visitor's source address to a search engine name by substring match against a fixed
 * table, which is built once in the lazily created singleton.
 */
package cn.xiaoneng.c.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 访客来源（来源页地址）对应的搜索引擎名称。
 */
public class SearchEngineNames {
    private static SearchEngineNames instance = null;
    /**
     * LinkedHashMap keeps insertion order, so when an address contains two keys, the one put
     * earlier wins.
     */
    private final Map<String, String> names = new LinkedHashMap<String, String>();

    private SearchEngineNames() {
        names.put("baidu.", "百度");
        names.put("google.", "谷歌");
        names.put("sogou.", "搜狗");
        names.put("so.com", "360搜索");
        names.put("bing.", "必应");
        names.put("sm.cn", "神马");
        names.put("yahoo.", "雅虎");
    }

    public static synchronized SearchEngineNames getInstance() {
        if (instance == null) {
            instance = new SearchEngineNames();
        }
        return instance;
    }

    /**
     * Returns the search engine name when the source address contains one of the known hosts,
     * otherwise the source as given ("" for null).
     */
    public String lookupName(String source) {
        if (source == null) {
            return "";
        }
        String lower = source.toLowerCase();
        for (Map.Entry<String, String> entry : names.entrySet()) {
            if (lower.contains(entry.getKey())) {
                return entry.getValue();
            }
        }
        return source;
    }
}
