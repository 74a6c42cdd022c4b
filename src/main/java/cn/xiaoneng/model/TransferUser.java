package cn.xiaoneng.model;

import java.io.Serializable;

/**
 * One agent of a transfer group. Serializable because the user list travels to
 * TransferUserActivity in the "transferuserlist" extra. Filled by JsonParser from {userid,
 * username, usericon, nickname, externalname, userload, usertotalrate, status}.
 */
public class TransferUser implements Serializable {

	/**
	 * An explicit id keeps the sender and the receiver of the extra on the same class version.
	 */
	private static final long serialVersionUID = 1L;

	private String userId;
	private String userName;
	private String userIcon;
	private String nickname;
	private String externalName;
	private String userLoad;
	private String userTotalRate;
	/**
	 * userIcon, nickname, externalName and status have setters only, so nothing here reads them
	 * back.
	 */
	private int status;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserIcon(String userIcon) {
		this.userIcon = userIcon;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setExternalName(String externalName) {
		this.externalName = externalName;
	}

	public String getUserLoad() {
		return userLoad;
	}

	public void setUserLoad(String userLoad) {
		this.userLoad = userLoad;
	}

	public String getUserTotalRate() {
		return userTotalRate;
	}

	public void setUserTotalRate(String userTotalRate) {
		this.userTotalRate = userTotalRate;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
