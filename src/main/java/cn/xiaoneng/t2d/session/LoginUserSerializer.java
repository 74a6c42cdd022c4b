/*
 * Turns a LoginUser back into the nested JSON shape that JsonParser.parseLoginUser reads. toJson
 * wraps buildUserJson's result under the key held in loginUser.currentUserInfo. buildUserJson
 * copies the server-address fields into a map, converts it with buildServerJson and nests the
 * result under server next to the account fields. JSON errors are printed and the object built so
 * far is returned.
 */
package cn.xiaoneng.t2d.session;

import cn.xiaoneng.t2d.user.LoginUser;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUserSerializer {

    public static String toJson(LoginUser loginUser) {
        if(loginUser == null){
            return null;
        }

        JSONObject serverObject = buildUserJson(loginUser);

        if(serverObject == null){
            return null;
        }

        JSONObject object = new JSONObject();
        try {
            // The login id key is what parseLoginUser later looks up to find this entry.
            object.put(loginUser.currentUserInfo, serverObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    public static JSONObject buildUserJson(LoginUser loginUser) {
        if(loginUser == null){
            return null;
        }

        HashMap<String,String> map = new HashMap<String,String>();

        // Each server key is paired with the field parseLoginUser fills from it, e.g. crmserver
        // with fileServer, so a round trip keeps values in place.
        map.put("t2dserver",loginUser.t2dServer);
        map.put("tchatserver",loginUser.tchatServer);
        map.put("crmserver",loginUser.fileServer);
        map.put("managerserver",loginUser.uploadServer);
        map.put("fileserver",loginUser.avatarServer);
        map.put("trailserver",loginUser.pushServer);
        map.put("t2dstatus",loginUser.companyName);
        map.put("xpushimserver",loginUser.logServer);
        map.put("xpushthirdpushserver",loginUser.siteKey);
        map.put("apiserver",loginUser.siteName);

        JSONObject serverObject = buildServerJson(map);

        JSONObject object = new JSONObject();
        try {
            // siteid, originaluserid and isremember are written but not read back by
            // parseLoginUser; org.json's put with a null value leaves the key out.
            object.put("siteid", loginUser.siteId);
            object.put("pureuserid", loginUser.guestName);
            object.put("originaluserid", loginUser.guestIcon);
            object.put("pwd", loginUser.mobile);
            object.put("isremember",loginUser.retryDelay);
            object.put("loginstatus",loginUser.loginStatus);

            // Blank or null icon and token are written as "" so the keys always exist, since
            // parseLoginUser reads them with getString, which throws on a missing key.
            if(loginUser.realName!= null && loginUser.realName.trim().length()>0) {
                object.put("usericon", loginUser.realName);
            }else{
                object.put("usericon", "");
            }

            if(loginUser.sessionKey != null && loginUser.sessionKey.trim().length() > 0) {
                object.put("usertoken", loginUser.sessionKey);
            }else{
                object.put("usertoken", "");
            }

            object.put("logintime", loginUser.authToken);

            // When no server object was built, an empty string is written, which parseLoginUser's
            // blank check skips.
            if(serverObject != null) {
                object.put("server", serverObject);
            }else{
                object.put("server", "");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static JSONObject buildServerJson(HashMap<String,String> map){
        // Returns null only for a null or empty map; a key absent from a non-empty map gives a
        // null value, which put omits from the object.
        if(map == null || map.size()==0){
            return null;
        }

        JSONObject object = new JSONObject();
        try {
            object.put("t2dserver", map.get("t2dserver"));
            object.put("tchatserver", map.get("tchatserver"));
            object.put("crmserver", map.get("crmserver"));
            object.put("managerserver", map.get("managerserver"));
            object.put("fileserver", map.get("fileserver"));
            object.put("trailserver", map.get("trailserver"));
            object.put("t2dstatus", map.get("t2dstatus"));
            object.put("xpushimserver", map.get("xpushimserver"));
            object.put("xpushthirdpushserver", map.get("xpushthirdpushserver"));
            object.put("apiserver", map.get("apiserver"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

}
