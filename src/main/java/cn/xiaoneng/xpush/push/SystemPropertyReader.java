/*
 * Reads an Android system property by loading android.os.SystemProperties through reflection and
 * calling its static get(String, String).
 */
package cn.xiaoneng.xpush.push;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * 利用反射，获取Android的默认属性
 *
 */
public class SystemPropertyReader {
    public static String getSystemProperty(Context context, String propName, String defaultValue) {
        String value = defaultValue;
        try {
            // Any failure, from a missing class to an invocation error, is swallowed and
            // defaultValue is returned. A null defaultValue throws inside new String and so comes
            // back as null. Passing the class as the receiver works because get is static.
            Class<?> classType = context.getClassLoader().loadClass("android.os.SystemProperties");

            Method getMethod = classType.getMethod("get", new Class<?>[]{
                    String.class, String.class
            });
            value = (String) getMethod.invoke(classType, new Object[]{
                    new String(propName), new String(defaultValue)
            });
        } catch (Exception e) {
        }
        return value;
    }
}
