/*
 * Reports a device as matching when android.os.Build exposes a public hasSmartBar method.
 * getMethod throws when it does not, which leaves the flag false.
 */
package cn.xiaoneng.xpush.push;

import java.lang.reflect.Method;

/**
 * 设备特性检测
 *
 */
public final class DeviceChecker {

    /**
     * 判断机型是否带有SmartBar
     */
    public static boolean isSmartBarDevice(){
        boolean result = false;
        try {
            Method m = android.os.Build.class.getMethod("hasSmartBar");
            if(m!=null) {
                result = true;
            }
        }catch(Exception e){
        }
        return result;

    }
}
