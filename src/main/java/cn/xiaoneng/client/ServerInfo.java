package cn.xiaoneng.client;

/**
 * 微服务器（flashserver）返回的服务器地址信息，由 AppState.parseServers 填写，按站点缓存。
 */
public class ServerInfo {
	public int resultCode = 0;              // result，0、1为有效
	public String t2dStatus = null;         // t2dstatus
	public String tchatGoUrl = null;        // tchatgourl，请求客服的地址
	public String fileServer = null;        // fileserver，上传下载文件
	public String manageServer = null;      // manageserver，以"/"结尾
	public String trailServer = null;       // trailserver，用户轨迹
	public String imMqttServer = null;
	public String t2dMqttServer = null;
	public String tchatMqttServer = null;   // tchatmqttserver，tcp://host:port/appname
	public String imServer2 = null;
	public String t2dServer2 = null;
	public String tchatServer2 = null;
	public String agentServer = null;
	public String history = null;
	public String coopUrl = null;
	public String apiServer = null;
	public String deviceInfo = null;
	public long timestamp = 0;              // 获取时间，0表示无效

	/**
	 * Stamps the fetch time when the result code is a valid one (0 or 1), so the entry can be
	 * cached; an invalid answer keeps timestamp 0.
	 */
	public void update() {
		// Only 0 and 1 count as valid. Any other code leaves timestamp at 0, which marks the entry
		// as not usable.
		if (resultCode == 0 || resultCode == 1) {
			// Wall-clock milliseconds, so an entry's age is the current time minus this value.
			timestamp = System.currentTimeMillis();
		}
	}
}
