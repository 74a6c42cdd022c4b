/*
 * Helpers for web addresses. getKeywordList and hasSpecialKeyword match an address by prefix
 * against the keys of AppConfig.urlWhitelist, and containsAny matches by substring against a list
 * such as the one getKeywordList returns. appendSessionId adds the stored session id to addresses
 * whose host is one of MALL_HOSTS.
 */
package com.calderio.bdyc.util;

import android.net.Uri;
import android.text.TextUtils;

import com.calderio.bdyc.BaseApplication;
import com.calderio.bdyc.common.AppConfig;
import com.calderio.bdyc.common.PrefHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 网页地址处理，白名单见 AppConfig.urlWhitelist
 */
public class UrlUtils {

    /** 商城自己的网站，会话号只带给它们 */
    private static final List<String> MALL_HOSTS = Arrays.asList("s.mall.example", "s.shop.example", "s.store.example");

    /**
     * 地址以白名单里某个关键地址开头时，返回该关键地址对应的可在当前页加载的地址列表（可能为null）
     */
    public static List<String> getKeywordList(String url) {
        if (TextUtils.isEmpty(url)) return null;
        // The first key in the map's iteration order that the address starts with wins when keys
        // overlap.
        for (Map.Entry<String, List<String>> entry : AppConfig.urlWhitelist.entrySet()) {
            if (url.startsWith(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * 地址是否以白名单里的某个关键地址开头（这类页面用表单页打开）
     */
    public static boolean hasSpecialKeyword(String url) {
        if (TextUtils.isEmpty(url)) return false;
        for (String key : AppConfig.urlWhitelist.keySet()) {
            if (url.startsWith(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 地址是否包含列表里的任一地址
     */
    public static boolean containsAny(List<String> list, String url) {
        if (list == null || TextUtils.isEmpty(url)) return false;
        for (String item : list) {
            // Substring match: an item that appears anywhere in the address counts, not only at
            // its start.
            if (url.contains(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 在商城网站的地址后加上 sessionid 参数（已带时不再加）
     */
    public static String appendSessionId(String url) {
        // An empty address, one that already contains "sessionid=", or one whose host is missing
        // or not listed is returned unchanged.
        if (TextUtils.isEmpty(url) || url.contains("sessionid=") || !MALL_HOSTS.contains(Uri.parse(url).getHost())) return url;
        String sessionId = PrefHelper.get(BaseApplication.getInstance(), "sessionid", "");
        return url + (url.contains("?") ? "&" : "?") + "sessionid=" + sessionId;
    }

}
