/*
 * A plain form holder; every field is a public String that starts as null.
 */
package cn.xiaoneng.core.message;

/**
 * 访客留言表单。
 */
public class LeaveMsgInfo {
	public String name = null;
	public String tel = null;
	public String email = null;
	public String content = null;
	public String parentPageTitle = null;
	public String parentPageUrl = null;
}
