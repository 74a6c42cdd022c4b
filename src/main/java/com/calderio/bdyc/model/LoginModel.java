/*
 * Serializable holder for the login answer, exposed only through getters. The class declares no
 * constructor or setters, so it never assigns these fields itself. store_robot is the only nested
 * object; the rest are strings.
 */
package com.calderio.bdyc.model;

import java.io.Serializable;

public class LoginModel implements Serializable {
    private String userid;// 用户ID
    private String username;// 昵称
    private String touxiang;// 头像
    private String sessionid;// sessionId
    private String tel;// 手机号
    private String shopid;// 对应的店铺ID
    private StoreModel store_robot;// 会员站点ID,如果当前会员没有店铺,则该参数为空。

    public String getUserid() {
        return userid;
    }

    public String getUsername() {
        return username;
    }

    public String getTouxiang() {
        return touxiang;
    }

    public String getSessionid() {
        return sessionid;
    }

    public String getTel() {
        return tel;
    }

    public String getShopid() {
        return shopid;
    }

    public StoreModel getStore_robot() {
        return store_robot;
    }
}
