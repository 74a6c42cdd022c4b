/*
 * Builds agent user records from server JSON and merges newer records into a held one. fromJson
 * copies each present key onto a fresh AgentUser with userType 1, marks isSelf when the id matches
 * the app's own uid, and derives a local icon path. updateFrom copies only the incoming fields
 * that are set and differ, and reports whether anything changed. Both methods read the shared
 * AppState singleton for the uid and the url config.
 */
package cn.xiaoneng.core.message;

import cn.xiaoneng.log.Logger;
import cn.xiaoneng.client.AppState;
import org.json.JSONObject;

/**
 * 客服用户信息。
 * <p>
 * 继承自 {@link ChatCallback}，增加客服级别属性 {@code level}。
 *
 */
public class AgentUser extends ChatCallback {
	// 客服级别
	public int level = 0;

	/**
	 * Joins the fields into one space-led string of label:value pairs; null strings print as
	 * "null".
	 */
	@Override
	public String toString() {
		String info = " uid:" + userId;
		info += " status:" + status;
		info += " uname:" + userName;
		info += " usericon:" + userIcon;
		info += " usignature:" + signature;
		info += " isenter:" + isEnter;
		info += " level:" + level;
		info += " sex:" + sex;
		info += " age:" + age;
		return info;
	}

	/**
	 * 解析json字符串为客服对象。
	 *
	 * @param jsonStr 用户信息json字符串
	 * @return 客服对象，字符串为空或解析失败时为null
	 */
	public static AgentUser fromJson(String jsonStr) {
		try {
			// A null or blank string yields null before any parsing or logging.
			if (jsonStr == null || jsonStr.trim().length() == 0) {
				return null;
			}
			Logger.error("createUser", "userinfostr=" + jsonStr);
			JSONObject userinfojson = new JSONObject(jsonStr);
			AgentUser seller = new AgentUser();
			seller.userType = 1;
			if (userinfojson.has("userid")) {
				seller.userId = userinfojson.getString("userid");
				// If the app uid is null this throws, and the catch then makes the whole parse
				// return null.
				if (AppState.getInstance().uid.equals(seller.userId)) {
					seller.isSelf = true;
				}
			}

			if (userinfojson.has("username")) {
				seller.userName = userinfojson.getString("username");
			}
			if (userinfojson.has("usericon")) {
				seller.userIcon = userinfojson.getString("usericon");
				// The local path is the xn_pic_dir config value plus the text after the last
				// slash, e.g. icon a/b/c.png gives that dir + c.png; with no slash, lastIndexOf is
				// -1 and the whole icon string is appended.
				seller.userIconPath = AppState.getInstance().getUrlConfig()
						.get("xn_pic_dir") + seller.userIcon
						.substring(seller.userIcon.lastIndexOf("/") + 1);
			}

			if (userinfojson.has("signature")) {
				seller.signature = userinfojson.getString("signature");
			}

			if (userinfojson.has("sex")) {
				seller.sex = userinfojson.getInt("sex");
			}

			if (userinfojson.has("age")) {
				seller.age = userinfojson.getInt("age");
			}

			if (userinfojson.has("status")) {
				seller.status = userinfojson.getInt("status");
			}

			if (userinfojson.has("hasConnTchat")) {
				// The server key hasConnTchat feeds isEnter.
				seller.isEnter = userinfojson.getInt("hasConnTchat");
			}
			if (userinfojson.has("level")) {
				seller.level = userinfojson.getInt("level");
			}

			return seller;
		} catch (Exception ex) {
			Logger.warn("Exception ", ex.toString());
			return null;
		}
	}

	/**
	 * 更新客服信息，返回true表示有更新
	 * 
	 * @param localSeller
	 *            原对象
	 * @param cilent
	 *            新对象
	 * @return true表示有更新
	 */
	public static boolean updateFrom(AgentUser localSeller, AgentUser cilent) {
		if (localSeller == null || cilent == null) {
			return false;// unknow user
		}

		try {
			// A null incoming id skips this check and the merge goes on; a different id rejects
			// the merge before any field is touched.
			if (cilent.userId != null && !cilent.userId.equals(localSeller.userId)) {
				return false;
			}

			boolean isSetComplete = false;

			// Strings overwrite only when non-blank and different, so an empty update never erases
			// a known name, icon or signature.
			if (cilent.userName != null && cilent.userName.trim().length() != 0 &&
					!cilent.userName.equals(localSeller.userName)) {
				localSeller.userName = cilent.userName;
				isSetComplete = true;
			}

			if (cilent.userIcon != null && cilent.userIcon.trim().length() != 0 &&
					!cilent.userIcon.equals(localSeller.userIcon)) {
				localSeller.userIcon = cilent.userIcon;
				localSeller.userIconPath = AppState.getInstance().getUrlConfig()
						.get("xn_pic_dir") + localSeller.userIcon
						.substring(localSeller.userIcon.lastIndexOf("/") + 1);
				isSetComplete = true;
			}

			if (cilent.signature != null && cilent.signature.trim().length() != 0 &&
					!cilent.signature.equals(localSeller.signature)) {
				localSeller.signature = cilent.signature;
				isSetComplete = true;
			}

			// Only 0 or 1 is taken for sex; for the other numeric fields a negative incoming value
			// counts as unset and is ignored.
			if (localSeller.sex != cilent.sex && cilent.sex >= 0 && cilent.sex <= 1) {
				localSeller.sex = cilent.sex;
				isSetComplete = true;
			}

			if (localSeller.age != cilent.age && cilent.age >= 0) {
				localSeller.age = cilent.age;
				isSetComplete = true;
			}

			if (localSeller.isEnter != cilent.isEnter && cilent.isEnter >= 0) {
				localSeller.isEnter = cilent.isEnter;
				isSetComplete = true;
			}

			if (localSeller.status != cilent.status && cilent.status >= 0) {
				localSeller.status = cilent.status;
				isSetComplete = true;
			}

			// A level change returns true at once; otherwise the result is whatever earlier fields
			// set, e.g. only status changing still gives true.
			if (localSeller.level != cilent.level && cilent.level >= 0) {
				localSeller.level = cilent.level;
			} else {
				return isSetComplete;
			}
			return true;
		} catch (Exception ex) {
			Logger.warn("Exception ", ex.toString());
			return false;
		}
	}
}
