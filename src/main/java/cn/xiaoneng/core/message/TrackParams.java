/*
 * A holder of public fields; the strings start as null, and isVip and mode start at 0 until a
 * caller sets them.
 */
package cn.xiaoneng.core.message;

/**
 * 用户轨迹参数。
 */
public class TrackParams {
	public String title = null;      // 事件描述
	public String url = null;
	public String sellerId = null;
	public String orderId = null;
	public String orderPrice = null;
	public String ref = null;
	public String extraParam = null;
	public int isVip = 0;
	public int mode = 0;
}
