/*
 * Mutable holder for a visitor's province, city and source. Every field starts as null and is read
 * and written only through its getter and setter.
 */
package cn.xiaoneng.t2d.user.model;

/**
 * 访客轨迹信息：省份、城市、来源（"usertrail"）
 */
public class UserTrailInfo {

	private String province = null;

	private String city = null;

	private String source = null;

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
}
