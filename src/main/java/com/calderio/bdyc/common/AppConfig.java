/*
 * Holds app-wide static settings: storage directory paths derived from one root path, a set of
 * string flag values, and a map of page addresses. All fields are set when the class is first
 * loaded, so StorageUtils.getRootPath() runs once at that point and later changes to the root are
 * not seen by the derived paths.
 */
package com.calderio.bdyc.common;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppConfig {

    public static String rootDir = StorageUtils.getRootPath();
    /**
     * Each directory string ends in a slash, so a file name can be appended directly; for example,
     * photoDir plus "a.jpg" gives root + "/hygs/photo/a.jpg".
     */
    public static String appDir = rootDir.concat("/hygs/");
    public static String photoDir = appDir.concat("photo/");
    public static String iconDir = appDir.concat("icon/");
    public static String videoDir = appDir.concat("video/");
    public static String voiceDir = appDir.concat("voice/");
    public static String crashDir = appDir.concat("crash/");

    /**
     * These are plain mutable strings compared by value, not constants; any code can reassign
     * them.
     */
    public static String defaultFlag = "0";
    public static String flagOne = "111";
    public static String flagTwo = "222";
    public static String flagThree = "333";

    /**
     * Maps a page address to the list of addresses tied to it: most entries map to themselves, one
     * lists two addresses, and the statistics entry maps to null, so readers must handle a null
     * list. The map is filled in an anonymous subclass's initializer; final fixes only the
     * reference, not the entries.
     */
    public static final Map<String, List<String>> urlWhitelist = new HashMap<String, List<String>>() {
        {
            // 商品管理
            put("https://s.shop.example/mobile/index.php?act=seller_center&op=seller_goods", Arrays.asList("https://s.shop.example/mobile/index.php?act=seller_center&op=seller_goods"));
            // 订单管理
            put("https://s.shop.example/mobile/index.php?act=sellerwap_order_list&op=order_list&data_state=", Arrays.asList("https://s.shop.example/mobile/index.php?act=sellerwap_order_list&op=order_list&data_state="));
            put("https://s.shop.example/mobile/index.php?act=sellerwap_order_refund&op=refund&lock=", Arrays.asList("https://s.shop.example/mobile/index.php?act=sellerwap_order_refund&op=refund&lock="));
            put("https://s.shop.example/mobile/index.php?act=sellerwap_order_return&op=return&lock=", Arrays.asList("https://s.shop.example/mobile/index.php?act=sellerwap_order_return&op=return&lock="));
            // 店铺统计
            put("https://s.shop.example/mobile/index.php?act=sellerwap_statistics", null);
            put("https://s.shop.example/mobile/index.php?act=sellerwap_join", Arrays.asList("https://s.shop.example/mobile/index.php?act=sellerwap_join", "https://s.shop.example/wap/tmpl/member/login.html?store_join"));
            // 忘记密码
            put("https://s.shop.example/wap/tmpl/member/find_password", Arrays.asList("https://s.shop.example/wap/tmpl/member/find_password"));
        }
    };

}
