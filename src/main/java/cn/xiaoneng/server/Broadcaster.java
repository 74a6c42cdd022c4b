/*
 * Keeps push server addresses per site or seller id, in a static in-memory map backed by
 * PrefsStore. saveServerInfo caches the whole map and persists the xpushim and xpushthirdpush
 * addresses joined by "@@". queryServerInfoWithRetries, when push is enabled, fills a cache miss
 * from that stored string and hands the cached map, possibly null, to the callback.
 */
package cn.xiaoneng.server;

import android.content.Context;

import cn.xiaoneng.log.Logger;
import cn.xiaoneng.xpush.PushManager;
import cn.xiaoneng.xpush.push.PrefsStore;

import java.util.HashMap;
import java.util.Map;

public class Broadcaster {


    /**
     * Shared by every caller in the process; entries are only added or replaced, never removed.
     */
    private static Map<String, Map<String,String>> serverInfoCache = new HashMap<String,Map<String,String>>();

    public static void saveServerInfo(Context context,Map<String,String> serverinfo){
        try {
            if(serverinfo.get("siteidOrSellerid")!=null){

                // The whole incoming map is cached under its own siteidOrSellerid value; a map
                // without that key is ignored entirely.
                serverInfoCache.put(serverinfo.get("siteidOrSellerid"),serverinfo);

                if(serverinfo.get("xpushim")!=null && serverinfo.get("xpushthirdpush")!=null) {
                    Logger.info("xpush服务地址，xpushthirdpush="+serverinfo.get("xpushthirdpush")+",xpushim="+serverinfo.get("xpushim"));
                    // Both addresses are trimmed and stored as one string, so "im" and "push"
                    // become "im@@push", which the query method splits back apart.
                    String xpushservers =serverinfo.get("xpushim").trim() + "@@" + serverinfo.get("xpushthirdpush").trim();
                    PrefsStore.putString(context,serverinfo.get("siteidOrSellerid"),xpushservers);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void queryServerInfo(Context context,String siteidOrsellerid,ServerInfoCallback cb){
        queryServerInfoWithRetries(context,siteidOrsellerid,cb,3);
    }

    public static void queryServerInfoWithRetries(final Context context, final String siteidOrsellerid,final ServerInfoCallback cb, int retries){
        try {
            // With push disabled the method returns without calling the callback.
            if(!PushManager.enabled) return;

            Logger.info("siteidOrsellerid1="+siteidOrsellerid);

            if (serverInfoCache.get(siteidOrsellerid) == null || serverInfoCache.get(siteidOrsellerid).size()<0) {

                // 内存中没有时从本地存储中读取
                String xpushservers = PrefsStore.getString(context,siteidOrsellerid,null);

                Logger.info("xpushsevers="+xpushservers);
                if(xpushservers!=null){
                    // The -1 limit keeps an empty trailing part, so "im@@" still yields two
                    // entries; a stored value without "@@" makes servers[1] throw, the catch
                    // prints it, and the callback is not called.
                    String[] servers = xpushservers.split("@@", -1);
                    Map<String, String> sInfo = new HashMap<String, String>();
                    sInfo.put("xpushim", servers[0]);
                    sInfo.put("xpushthirdpush", servers[1]);
                    serverInfoCache.put(siteidOrsellerid,sInfo);
                }
            }
            // The callback gets null when neither memory nor storage has an entry for the id.
            if (cb != null)
                cb.onServerInfo(siteidOrsellerid, serverInfoCache.get(siteidOrsellerid));
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
