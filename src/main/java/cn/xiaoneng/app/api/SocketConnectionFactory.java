/*
 * Builds an AppConnectionImpl after logging every argument, and returns null if construction
 * throws.
 */
package cn.xiaoneng.app.api;

import cn.xiaoneng.log.Logger;
import cn.xiaoneng.mqtt.AppConnectionImpl;

public class SocketConnectionFactory
{
	public static AppConnection createConnection(String appid, String userid, String clientid, String address, String target_userid, String sessionid, ConnectionListener listener)
	{
		try
		{
			Logger.info("APPConnectionFactory # createAppConnection # 2 # appid: "+appid+"; userid: "+userid+"; clientid: "+clientid+"; address: "+address+"; targetuserid: "+target_userid+"; sessionid: "+sessionid+"; listener: "+listener);

			return new AppConnectionImpl(appid, userid, clientid, address, target_userid, sessionid, listener);
		}
		catch(Exception ex)
		{
			// Invalid arguments do not reach here, because the constructor returns early without
			// throwing and leaves an object whose connect() does nothing.
			return null;
		}
	}
}
