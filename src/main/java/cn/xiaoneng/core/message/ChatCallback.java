package cn.xiaoneng.core.message;

/**
 * 用户信息基类。
 * <p>
 * 定义访客和客服共有的属性：用户ID、昵称、头像、签名、在线状态、年龄、性别等。
 *
 */
public abstract class ChatCallback {

	// 0: visitor, 1: agent
	public int userType = 1;
	// 用户ID
	public String userId = null;
	// 用户昵称
	public String userName = null;
	// 用户头像地址
	public String userIcon = null;
	// 用户头像本地路径
	public String userIconPath = null;
	// 是否是自己
	public boolean isSelf = false;
	// 个性签名
	public String signature = null;
	// 在线状态
	public int status = 0;
	// 年龄
	public int age = 0;
	// 性别
	public int sex = 0;
	// 是否已接入
	public int isEnter = 0;
}
