/*
 * MD5 helpers used for request signatures, passing straight to the SDK's Md5Util.
 */
package com.calderio.bdyc.util;

import cn.xiaoneng.c.util.Md5Util;

/**
 * 接口签名用的MD5（32位小写）
 */
public class Md5Utils {

    public static String md5(String str) {
        return Md5Util.md5(str);
    }

    /**
     * 登录签名：md5(用户名 + 密码)，和退出接口的 md5(seller_id + seller_name) 同一写法
     */
    public static String signParams(String username, String password) {
        // "%s%s" is plain concatenation, and a null argument becomes the text "null". Example:
        // "bob" and "pw" sign md5("bobpw").
        return md5(String.format("%s%s", username, password));
    }

}
