/*
 * Builds visitor user records from server JSON and merges newer ones into a held record. fromJson
 * sets userType 0, marks isSelf when the id equals the app uid, picks a display name from up to
 * three keys and turns the server queue index into a queue number. updateFrom copies only incoming
 * values that are set and differ, and reports whether any field changed. Both read the AppState
 * singleton for the uid and the icon directory.
 */
package cn.xiaoneng.core.message;

import cn.xiaoneng.log.Logger;
import cn.xiaoneng.client.AppState;
import org.json.JSONObject;

/**
 * 访客用户信息。
 * <p>
 * 继承自 {@link ChatCallback}，增加以下访客特有属性：
 * <ul>
 *   <li>{@code nickName} — 昵称</li>
 *   <li>{@code externalName} — 外部名称</li>
 *   <li>{@code remark} — 备注信息</li>
 *   <li>{@code queueNumber} — 排队号</li>
 * </ul>
 *
 */
public class Visitor extends ChatCallback {

	public String nickName = null;
	public String externalName = null;// 外部名称
	public String remark = null;
	/**
	 * -1 means no queue position; updateFrom ignores negative values, so -1 never overwrites a
	 * known position.
	 */
	public int queueNumber = -1; // 排队号

	/**
	 * Leaves out nickName, remark and queueNumber; null fields print as "null".
	 */
	@Override
	public String toString() {
		String info = " uid:" + userId;
		info += " status:" + status;
		info += " uname:" + userName;
		info += " usericon:" + userIcon;
		info += " externalname:" + externalName;
		info += " usignature:" + signature;
		info += " isenter:" + isEnter;
		info += " sex:" + sex;
		info += " age:" + age;
		return info;
	}

	/**
	 * 解析json字符串为访客对象。
	 *
	 * @param jsonStr 用户信息json字符串
	 * @return 访客对象，字符串为空或解析失败时为null
	 */
	public static Visitor fromJson(String jsonStr) {
		try {
			// Null or blank input returns null without parsing.
			if (jsonStr == null || jsonStr.trim().length() == 0) {
				return null;
			}
			JSONObject userinfojson = new JSONObject(jsonStr);
			Visitor visiter = new Visitor();
			visiter.userType = 0;

			if (userinfojson.has("userid")) {
				visiter.userId = userinfojson.getString("userid");
				if (AppState.getInstance().uid.equals(visiter.userId)) {
					visiter.isSelf = true;
				}
			}
			// userName takes externalname first, then nickname, then username, each tried only
			// while the name is still null or blank; e.g. externalname "" and nickname "x" gives
			// "x". The externalName and nickName fields themselves stay null here.
			if (userinfojson.has("externalname")) {
				visiter.userName = userinfojson.getString("externalname");
			}
			if (visiter.userName == null || visiter.userName.trim().length() == 0) {
				if (userinfojson.has("nickname")) {
					visiter.userName = userinfojson.getString("nickname");
				}
			}
			if (visiter.userName == null || visiter.userName.trim().length() == 0) {
				if (userinfojson.has("username")) {
					visiter.userName = userinfojson.getString("username");
				}
			}
			if (userinfojson.has("usericon")) {
				visiter.userIcon = userinfojson.getString("usericon");
				// The local icon path is xn_pic_dir plus the icon text after its last slash; with
				// no slash the full string is appended.
				visiter.userIconPath = AppState.getInstance().getUrlConfig()
						.get("xn_pic_dir") + visiter.userIcon
						.substring(visiter.userIcon.lastIndexOf("/") + 1);
			}
			if (userinfojson.has("signature")) {
				visiter.signature = userinfojson.getString("signature");
			}
			if (userinfojson.has("sex")) {
				visiter.sex = userinfojson.getInt("sex");
			}
			if (userinfojson.has("age")) {
				visiter.age = userinfojson.getInt("age");
			}
			if (userinfojson.has("status")) {
				visiter.status = userinfojson.getInt("status");
			}

			if (userinfojson.has("hasConnTchat")) {
				visiter.isEnter = userinfojson.getInt("hasConnTchat");
			}
			if (userinfojson.has("num")) {
				// num is zero-based, so num 0 becomes queue number 1; the -1 default stays only
				// when the key is absent.
				visiter.queueNumber = userinfojson.getInt("num") + 1;
			}

			return visiter;
		} catch (Exception ex) {
			Logger.warn("Exception ", ex.toString());
			return null;
		}
	}

	/**
	 * 更新访客信息，返回true表示有更改
	 * 
	 * @param localVisiter
	 *            原对象
	 * @param cilent
	 *            新对象
	 * @return true表示有更改
	 */
	public static boolean updateFrom(Visitor localVisiter, Visitor cilent) {
		// Returns false without changes when either side is null.
		if (localVisiter == null || cilent == null) {
			return false;// unknow user
		}

		try {
			// An incoming null id is accepted as the same user; a different id rejects the whole
			// merge before any field is written.
			if (cilent.userId != null && !cilent.userId.equals(localVisiter.userId)) {
				return false;
			}

			boolean isSetComplete = false;

			// Each string replaces the local one only if it is non-blank and different, so a
			// partial update keeps known values.
			if (cilent.userName != null && cilent.userName.trim().length() != 0 &&
					!cilent.userName.equals(localVisiter.userName)) {
				localVisiter.userName = cilent.userName;
				isSetComplete = true;
			}
			if (cilent.userIcon != null && cilent.userIcon.trim().length() != 0 &&
					!cilent.userIcon.equals(localVisiter.userIcon)) {
				localVisiter.userIcon = cilent.userIcon;
				localVisiter.userIconPath = AppState.getInstance().getUrlConfig()
						.get("xn_pic_dir") + localVisiter.userIcon
						.substring(localVisiter.userIcon.lastIndexOf("/") + 1);
				isSetComplete = true;
			}

			if (cilent.nickName != null && cilent.nickName.trim().length() != 0 &&
					!cilent.nickName.equals(localVisiter.nickName)) {
				localVisiter.nickName = cilent.nickName;
				isSetComplete = true;
			}
			if (cilent.externalName != null && cilent.externalName.trim().length() != 0 &&
					!cilent.externalName.equals(localVisiter.externalName)) {
				localVisiter.externalName = cilent.externalName;
				isSetComplete = true;
			}

			if (cilent.signature != null && cilent.signature.trim().length() != 0 &&
					!cilent.signature.equals(localVisiter.signature)) {
				localVisiter.signature = cilent.signature;
				isSetComplete = true;
			}

			// Sex is taken only as 0 or 1; age, isEnter and status skip negative incoming values.
			if (localVisiter.sex != cilent.sex && cilent.sex >= 0 && cilent.sex <= 1) {
				localVisiter.sex = cilent.sex;
				isSetComplete = true;
			}
			if (localVisiter.age != cilent.age && cilent.age >= 0) {
				localVisiter.age = cilent.age;
				isSetComplete = true;
			}
			if (localVisiter.isEnter != cilent.isEnter && cilent.isEnter >= 0) {
				localVisiter.isEnter = cilent.isEnter;
				isSetComplete = true;
			}
			if (localVisiter.status != cilent.status && cilent.status >= 0) {
				localVisiter.status = cilent.status;
				isSetComplete = true;
			}
			// A queue change returns true at once; otherwise the flag from earlier fields decides,
			// e.g. only age changing still gives true.
			if (localVisiter.queueNumber != cilent.queueNumber && cilent.queueNumber >= 0) {
				localVisiter.queueNumber = cilent.queueNumber;
			} else {
				return isSetComplete;
			}
			return true;
		} catch (Exception ex) {
			// Any exception while merging is logged and reported as no change, though fields
			// written before it stay written.
			Logger.warn("Exception ", ex.toString());
			return false;
		}
	}
}
