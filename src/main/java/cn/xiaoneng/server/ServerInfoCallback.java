/*
 * Receives the server info map looked up for a site or seller id, which is null when none is
 * known.
 */
package cn.xiaoneng.server;

import java.util.Map;

public interface ServerInfoCallback {
    public void onServerInfo(String siteid,Map<String,String> serverinfo);
}
