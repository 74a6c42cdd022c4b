package cn.xiaoneng.model;

import java.util.ArrayList;

/**
 * One platform (site) of the transfer list: its id, the name shown as the list header, and its
 * transfer groups. Filled by JsonParser.parseTransferPlatform from {siteid, sitename, groups}.
 */
public class TransferPlatform {

	private String siteId;
	private String siteName;
	/**
	 * Null when the reply had no groups.
	 */
	private ArrayList<ReceptionUser> groups;

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	/**
	 * This returns the list itself, so changes to it show in this platform.
	 */
	public ArrayList<ReceptionUser> getGroups() {
		return groups;
	}

	public void setGroups(ArrayList<ReceptionUser> groups) {
		this.groups = groups;
	}
}
