/*
 * Thread-safe shared map of text keys to localized strings.
 */
package cn.xiaoneng.c.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StringResources {

    public final static Map<String, String> strings = new ConcurrentHashMap<>();

}
