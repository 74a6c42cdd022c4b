/*
 * Carries one transfer or invitation notice as public mutable fields; each string starts as null
 * and transferType starts at 0 until a caller fills them in.
 */
package cn.xiaoneng.c.util;

/**
 * 转接/邀请数据：由T2D的转接通知生成，交给聊天界面和SDK核心（AppState.statusListener）。
 */
public class ChatTarget {
	public int transferType = 0;     // 转接类型
	public String srcId = null;      // 发起方id
	public String sessionId = null;  // 被转接的会话id
	public String settingId = null;  // 被转接访客的id（商家端会话的settingid）
	public String kefuName = null;   // 客服名
	public String reason = null;     // 转接原因
	public String param = null;      // 扩展参数（serviceid）
}
