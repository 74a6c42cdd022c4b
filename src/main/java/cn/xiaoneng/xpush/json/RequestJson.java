/*
 * Builds the request strings sent to the push server. Each one holds a method name and a
 * positional params array, so the argument order is part of the message format.
 */
package cn.xiaoneng.xpush.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestJson {

    /**
     * Params go in the order siteid, uid, rid, lastRid, channel, with the two ids kept as JSON
     * numbers. For example, ("s","u",5,3,"c") gives method roomConnect with params
     * ["s","u",5,3,"c"].
     */
    public static String roomConnectJson(String siteid, String uid, long rid, long lastRid, String CHANNEL)
    {
        JSONObject  jsonRequest = null;
        try {
            // The object is created before any put, so if the catch path is taken the method still
            // returns the partly filled object rather than failing on null.
            jsonRequest = new JSONObject();
            jsonRequest.put("method", "roomConnect");
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(siteid);
            jsonArray.put(uid);
            jsonArray.put(rid);
            jsonArray.put(lastRid);
            jsonArray.put(CHANNEL);
            jsonRequest.put("params", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonRequest.toString();
    }

    // 心跳
    public static String keepAliveJson(String siteid, String uid)
    {
        JSONObject  jsonRequest = null;
        try {
            jsonRequest = new JSONObject();
            jsonRequest.put("method", "remoteKeepAlive");
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(siteid);
            jsonArray.put(uid);
            jsonRequest.put("params", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonRequest.toString();
    }

    // 清零
    public static String clearUnReadJson(String siteid, String uid, String kfid)
    {
        JSONObject  jsonRequest = null;
        try {
            jsonRequest = new JSONObject();
            // kfid goes third, after siteid and uid.
            jsonRequest.put("method", "clearSettingUnReadMsgCount");
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(siteid);
            jsonArray.put(uid);
            jsonArray.put(kfid);
            jsonRequest.put("params", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonRequest.toString();
    }

    // 空method，params为回调名与响应内容
    public static String paramsJson(String cb,String response){

        // method is sent as an empty string rather than left out. params holds the callback name
        // first and then the raw response text as one string element.
        JSONObject json = new JSONObject();

        try {
            json.put("method","");
            JSONArray arr = new JSONArray();
            arr.put(cb);
            arr.put(response);
            json.put("params",arr);
        }catch(Exception e){
            e.printStackTrace();
        }

        return json.toString();
    }

}
