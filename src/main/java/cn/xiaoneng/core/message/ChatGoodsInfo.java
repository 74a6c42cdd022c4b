/*
 * A holder of public fields with no logic; the three type fields default to 0, and the string
 * fields stay null until set.
 */
package cn.xiaoneng.core.message;

/**
 * 商品信息：打开聊窗时传入的商品及其显示方式，也保存服务器返回的商品详情。
 */
public class ChatGoodsInfo {
	public int appGoodsInfoType = 0;     // 0..3
	public int clientGoodsInfoType = 0;  // 0..2
	public int clickToShowType = 0;      // 0/1
	public String goodsId = null;
	public String goodsName = null;
	public String goodsPrice = null;
	public String goodsImage = null;
	public String goodsUrl = null;
	public String goodsShowUrl = null;
	public String size = null;
	public String color = null;
}
