package cn.xiaoneng.model;

import java.util.ArrayList;

/**
 * One group of the consultation-type tree read by XmlListParser.parseGroupTree from a
 * &lt;group id name&gt; element: its sub-groups and its labels. level is the element's XML depth
 * (2 for a top-level group).
 */
public class ConsultTypeGroup {

	private String groupId;
	private String groupName;
	private int level;
	/**
	 * Both lists stay null until they are set, so a reader checks for null before iterating.
	 */
	private ArrayList<ConsultTypeGroup> subGroups;
	private ArrayList<Label> labels;

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * level is only stored. This class has no getter for it.
	 */
	public void setLevel(int level) {
		this.level = level;
	}

	public ArrayList<ConsultTypeGroup> getSubGroups() {
		return subGroups;
	}

	public void setSubGroups(ArrayList<ConsultTypeGroup> subGroups) {
		this.subGroups = subGroups;
	}

	public ArrayList<Label> getLabels() {
		return labels;
	}

	public void setLabels(ArrayList<Label> labels) {
		this.labels = labels;
	}
}
