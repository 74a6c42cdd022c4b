/*
 * Adds customer account fields, an ExtraInfoHolder and a SessionConfig on top of BaseUserInfo.
 * Values are stored as passed, with no validation.
 */
package cn.xiaoneng.t2d.user.model;

/**
 * 登录客服额外信息类
 */
public class CustomerUserInfo extends BaseUserInfo {


	/**
	 *客帐户字段
	 */
	private String customerTag = null;
	/**
	 *客帐户字段
	 */
	private String customerSource = null;
	/**
	 *客帐户字段
	 */
	private String customerRemark = null;
	/**
	 *客帐户字段
	 */
	private String customerPhone = null;

	/**
	 * Two levels deep: getExtra().getInfo() reaches the ExtraInfo. Both getExtra and getInfo can
	 * return null until their setters are called.
	 */
	private  ExtraInfoHolder extra = null;

	/**
	 * Stays null until setSessionConfig is called.
	 */
	private SessionConfig sessionConfig = null;


	public void setCustomerTag(String customerTag){
		this.customerTag = customerTag;
	}

	public void setCustomerSource(String customerSource) {
		this.customerSource = customerSource;
	}

	public void setCustomerRemark(String customerRemark) {
		this.customerRemark = customerRemark;
	}

	public ExtraInfoHolder getExtra() {
		return extra;
	}

	public void setExtra(ExtraInfoHolder extra) {
		this.extra = extra;
	}

	public void setCustomerPhone(String customerPhone) {
		this.customerPhone = customerPhone;
	}

	public void setSessionConfig(SessionConfig sessionConfig) {
		this.sessionConfig = sessionConfig;
	}
}
