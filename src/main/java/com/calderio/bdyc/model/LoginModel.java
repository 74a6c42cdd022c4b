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

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getTouxiang() {
        return touxiang;
    }

    public void setTouxiang(String touxiang) {
        this.touxiang = touxiang;
    }

    public String getSessionid() {
        return sessionid;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getShopid() {
        return shopid;
    }

    public void setShopid(String shopid) {
        this.shopid = shopid;
    }

    public StoreModel getStore_robot() {
        return store_robot;
    }

    public void setStore_robot(StoreModel store_robot) {
        this.store_robot = store_robot;
    }
}
