/*
 * A holder of public fields; goodsInfo starts as an empty ChatGoodsInfo rather than null, so
 * callers can set its fields without creating it.
 */
package cn.xiaoneng.core.message;

import java.util.List;

/**
 * 打开聊窗时的参数，保存在会话信息中，进程重建时恢复。
 */
public class ChatParams {
	public List<Route> functionSettings = null;  // 功能菜单
	public String customerContent = null;
	public String erpParam = null;
	public String headUrl = null;                // 用户头像地址
	public String headLocalDir = null;           // 用户头像本地路径
	public int clickUrlToShowType = 0;
	public ChatGoodsInfo goodsInfo = new ChatGoodsInfo();
	public String matchStr = null;               // 消息中需要匹配点击的文字
}
