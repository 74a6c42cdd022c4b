/*
 * A null password returns null without hashing; other null arguments are concatenated as the text
 * "null".
 */
package cn.xiaoneng.t2d.login;

import cn.xiaoneng.c.util.Md5Util;

/**
 * 自定义账号模式（encryption 1）下的登录凭据：md5(md5(密码) + 企业ID + 账号 + 机器码)，小写十六进制。
 */
public class PasswordEncoder {

	public static String encryptPassword(String password, String userName, String siteId, String machineId) {
		if (null == password) {
			return null;
		}
		return Md5Util.md5(Md5Util.md5(password) + siteId + userName + machineId);
	}
}
