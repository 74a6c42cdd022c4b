package cn.xiaoneng.model;

import java.util.ArrayList;

/**
 * One group of the phrase book read by XmlListParser.parseGroups from a &lt;group id name&gt;
 * element. groupCode is the group's label count as text.
 */
public class PhraseGroup {

	private String groupId;
	private String groupName;
	/**
	 * The count is kept as text, for example "3" for three labels. It is not recomputed when the
	 * labels change, so parse it before comparing.
	 */
	private String groupCode;
	private ArrayList<PhraseItem> labels;

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupCode() {
		return groupCode;
	}

	public void setGroupCode(String groupCode) {
		this.groupCode = groupCode;
	}

	public ArrayList<PhraseItem> getLabels() {
		return labels;
	}

	public void setLabels(ArrayList<PhraseItem> labels) {
		this.labels = labels;
	}
}
