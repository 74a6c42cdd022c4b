/*
 * Saves the logged-in user into a named preference store and reads single string values back from
 * one. updateLoginUser serializes the user once and stores that JSON under a fixed key and, when
 * the site id is not blank, under the site id as well; the customer info string is written beside
 * it. Any null argument, or a null JSON result, means nothing is written.
 */
package cn.xiaoneng.t2d.storage;

import android.content.Context;

import cn.xiaoneng.c.util.PreferenceStore;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.t2d.session.LoginUserSerializer;
import cn.xiaoneng.t2d.user.LoginUser;
import cn.xiaoneng.t2d.user.model.CustomerUserInfo;

/**
 * 登录用户的本地保存。一种格式（LoginUserSerializer.toJson）写在两个键下：
 * "currentloginuser"（AppHelper.loadCurrentUser 读取）和 "&lt;siteId&gt;"（LoginUser.getLoginUserFromLocal 读取），
 * 另把客服信息原文写在 "currentuserinfo" 下。
 */
public class SharedPrefsOperator {

	public static void updateLoginUser(Context context, String prefsName, LoginUser loginUser) {
		Logger.debug("SharedPrefsOperator # updateLoginUser # prefsName: " + prefsName + "; loginUser: " + loginUser);
		if (null == context || null == prefsName || null == loginUser) {
			return;
		}

		String userJson = LoginUserSerializer.toJson(loginUser);
		if (null == userJson) {
			return;
		}

		PreferenceStore ps = new PreferenceStore(context, prefsName);
		ps.putString("currentloginuser", userJson);
		// A blank or whitespace-only site id such as "  " would otherwise become a preference key,
		// so that second copy is skipped.
		if (null != loginUser.siteId && loginUser.siteId.trim().length() > 0) {
			ps.putString(loginUser.siteId, userJson);
		}

		CustomerUserInfo customerUser = loginUser.getCustomerUser();
		if (null != customerUser && null != customerUser.getUserInfoStr()) {
			ps.putString("currentuserinfo", customerUser.getUserInfoStr());
		}
	}

	public static String selectValue(Context context, String prefsName, String key) {
		// A new store is opened on every call, so nothing is cached between reads.
		return new PreferenceStore(context, prefsName).getStringOrNull(key);
	}
}
