/*
 * Plain profile and contact-list data shared by customer and visitor users, exposed through
 * getters and setters that store values as given. age, sex, pendingStatus and level start at -1,
 * while status, unread count and update time start at 0. Subclasses read the protected fields
 * directly; VisitorUserInfo does so when it overrides getUserName.
 */
package cn.xiaoneng.t2d.user.model;

/**
 * 用户基本信息类
 */
public class BaseUserInfo {

	/**
	 * Private, unlike the protected fields, so subclasses reach it only through its getter and
	 * setter.
	 */
	private String userInfoStr= null;

	/**
	 * 用户ID
	 */
	protected String userID = null;

	/**
	 * 用户昵称
	 */
	protected String userName = null;

	/**
	 * 用户头像
	 */
	protected String userIcon = null;

	/**
	 * 用户年龄
	 */
	protected int age = -1;

	/**
	 * 性别
	 */
	protected int sex = -1;

	/**
	 *国家
	 */
	protected String country = null;
	/**
	 *省份
	 */
	protected String province = null;
	/**
	 *城市
	 */
	protected String city = null;

	/**
	 * 状态
	 */
	protected int status = 0;
	/**
	 * pending状态
	 */
	protected int pendingStatus = -1;

	/**
	 * 用户等级
	 */
	protected int level = -1;

	/**
	 * 最后更新时间
	 */
	protected long updateRecentTime = 0;

	/**
	 * 最后一条消息
	 */
	protected String latestMessage = null;

	/**
	 * 未读消息
	 */
	protected int unreadMsgCount = 0;

	/**
	 * 用户类型
	 */
	protected String userType = null;

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}


	public String getUserInfoStr() {
		return userInfoStr;
	}

	public void setUserInfoStr(String userInfoStr) {
		this.userInfoStr = userInfoStr;
	}

	/**
	 * LoginUser splits this value to derive the site id, so it is expected to be a composite
	 * string rather than a bare id.
	 */
	public String getUserID() {
		return userID;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
	/**
	 * VisitorUserInfo overrides this and may return a tag name instead of the stored value.
	 */
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getUserIcon() {
		return userIcon;
	}
	public void setUserIcon(String userIcon) {
		this.userIcon = userIcon;
	}
	public int getAge() {
		return age;
	}
	public void setAge(int age) {
		this.age = age;
	}
	public int getSex() {
		return sex;
	}
	public void setSex(int sex) {
		this.sex = sex;
	}
	public void setProvince(String province) {
		this.province = province;

	}
	public void setCity(String city) {
		this.city = city;

	}
	public String getCity() {
		return this.city;
	}
	public void setLatestMessage(String latestMessage) {
		this.latestMessage = latestMessage;

	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getPendingStatus() {
		return pendingStatus;
	}
	public void setPendingStatus(int pendingStatus) {
		this.pendingStatus = pendingStatus;
	}

	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public long getUpdateRecentTime() {
		return updateRecentTime;
	}
	/**
	 * Stored as a long; there is no conversion to the TEXT recenttime column of the recentcontact
	 * table here.
	 */
	public void setUpdateRecentTime(long updateRecentTime) {
		this.updateRecentTime = updateRecentTime;
	}
	public int getUnreadMsgCount() {
		return unreadMsgCount;
	}
	public void setUnreadMsgCount(int unreadMsgCount) {
		this.unreadMsgCount = unreadMsgCount;
	}
	public String getLatestMessage() {
		return this.latestMessage;
	}

	/**
	 * Every field is included, and userInfoStr is labelled "_userInfoStr". String fields are
	 * wrapped in single quotes, so a null userID prints as userID='null'.
	 */
	@Override
	public String toString() {
		return "BaseUserInfo{" +
				"_userInfoStr='" + userInfoStr + '\'' +
				", userID='" + userID + '\'' +
				", userName='" + userName + '\'' +
				", userIcon='" + userIcon + '\'' +
				", age=" + age +
				", sex=" + sex +
				", country='" + country + '\'' +
				", province='" + province + '\'' +
				", city='" + city + '\'' +
				", status=" + status +
				", pendingStatus=" + pendingStatus +
				", level=" + level +
				", updateRecentTime=" + updateRecentTime +
				", latestMessage='" + latestMessage + '\'' +
				", unreadMsgCount=" + unreadMsgCount +
				", userType='" + userType + '\'' +
				'}';
	}
}
