package cn.xiaoneng.tchatui.uiutils;

/**
 * State the chat screen hands to the guest popup's fragments, which are created by their pager and
 * get no arguments.
 */
public class SharedState {

	/**
	 * Trail address of the visitor whose popup is open; the trail and record pages load it.
	 */
	public static String cachedText = null;
}
