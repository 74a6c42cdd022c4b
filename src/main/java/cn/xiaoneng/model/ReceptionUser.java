package cn.xiaoneng.model;

import java.util.ArrayList;

/**
 * One transfer group of a platform: a reception or administration group with its load and its
 * agents. Filled by JsonParser from {groupid, groupname, grouptotalrate, groupload, usernum,
 * userlist}.
 */
public class ReceptionUser {

	private String groupId;
	private String groupName;
	/**
	 * Rate and load stay as the text received, so convert them before doing arithmetic.
	 */
	private String groupTotalRate;
	private String groupLoad;
	/**
	 * userNum is the reported count and is not checked against the size of userList.
	 */
	private int userNum;
	/**
	 * Null when the group has no agents.
	 */
	private ArrayList<TransferUser> userList;

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupTotalRate() {
		return groupTotalRate;
	}

	public void setGroupTotalRate(String groupTotalRate) {
		this.groupTotalRate = groupTotalRate;
	}

	public String getGroupLoad() {
		return groupLoad;
	}

	public void setGroupLoad(String groupLoad) {
		this.groupLoad = groupLoad;
	}

	public void setUserNum(int userNum) {
		this.userNum = userNum;
	}

	public ArrayList<TransferUser> getUserList() {
		return userList;
	}

	public void setUserList(ArrayList<TransferUser> userList) {
		this.userList = userList;
	}
}
