/*
 * A menu item passed to notifyMenu: title plus required and show ints.
 */
package cn.xiaoneng.core.message;

public class LeaveWord {

	public String title;
	public int required;
	public int show;
	
}
