/*
 * Serializable holder for a signed-in user's summary: a user name and the touxiang string, counts
 * of goods, orders, withdrawal requests and purchase requests, an optional StoreModel and a list
 * of ServiceModel entries. It has no logic. Each field has a plain getter and setter that store or
 * return the value as given, with no checks and no defaults beyond Java's own.
 */
package com.calderio.bdyc.model;

import java.io.Serializable;
import java.util.List;

/**
 * Java serialization writes every non-transient field, so the StoreModel, the List instance and
 * each ServiceModel in it must also be serializable for an IndexModel to serialize.
 */
public class IndexModel implements Serializable {
    private String username;// 登录用户
    private String touxiang;// 头像
    /**
     * Every count field is a primitive int, so a count never set reads as 0 rather than null, and
     * nothing here rejects negative values.
     */
    private int sell_count;// 出售中的商品数量
    private int store_count;// 仓库中商品数量
    private int off_count;// 违规下架商品数量
    private int pay_count;// 等待买家付款的订单数量
    private int deliver_count;// 买家已付款，等待发货的订单数量
    private int shipped_count;// 卖家已发货的订单数量
    private int completed_count;// 已完成的订单数量
    private int canceled_count;// 已取消的订单数量
    private int premoney_count;// 等待主管审核的预存款提现申请数量
    private int aftermoney_count;// 财务处理已提现的申请数量
    private int pregoods_count;// 待审核的求购商品
    private int aftergoods_count;// 已处理的求购商品
    /**
     * Nothing here supplies a default, so a caller reading getStore_robot().getSite_id() must
     * check for null first.
     */
    private StoreModel store_robot;// 会员站点ID,如果当前会员没有店铺,则该参数为空。
    /**
     * The list is kept by reference: setServices stores the caller's own list and getServices
     * returns that same object, so a change made through either side shows up on the other. It
     * stays null until it is set.
     */
    private List<ServiceModel> services;// 功能列表

    public String getTouxiang() {
        return touxiang;
    }

    public void setTouxiang(String touxiang) {
        this.touxiang = touxiang;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getSell_count() {
        return sell_count;
    }

    public void setSell_count(int sell_count) {
        this.sell_count = sell_count;
    }

    public int getStore_count() {
        return store_count;
    }

    public void setStore_count(int store_count) {
        this.store_count = store_count;
    }

    public int getOff_count() {
        return off_count;
    }

    public void setOff_count(int off_count) {
        this.off_count = off_count;
    }

    public int getPay_count() {
        return pay_count;
    }

    public void setPay_count(int pay_count) {
        this.pay_count = pay_count;
    }

    public int getDeliver_count() {
        return deliver_count;
    }

    public void setDeliver_count(int deliver_count) {
        this.deliver_count = deliver_count;
    }

    public int getShipped_count() {
        return shipped_count;
    }

    public void setShipped_count(int shipped_count) {
        this.shipped_count = shipped_count;
    }

    public int getCompleted_count() {
        return completed_count;
    }

    public void setCompleted_count(int completed_count) {
        this.completed_count = completed_count;
    }

    public int getCanceled_count() {
        return canceled_count;
    }

    public void setCanceled_count(int canceled_count) {
        this.canceled_count = canceled_count;
    }

    public int getPremoney_count() {
        return premoney_count;
    }

    public void setPremoney_count(int premoney_count) {
        this.premoney_count = premoney_count;
    }

    public int getAftermoney_count() {
        return aftermoney_count;
    }

    public void setAftermoney_count(int aftermoney_count) {
        this.aftermoney_count = aftermoney_count;
    }

    public int getPregoods_count() {
        return pregoods_count;
    }

    public void setPregoods_count(int pregoods_count) {
        this.pregoods_count = pregoods_count;
    }

    public int getAftergoods_count() {
        return aftergoods_count;
    }

    public void setAftergoods_count(int aftergoods_count) {
        this.aftergoods_count = aftergoods_count;
    }

    public StoreModel getStore_robot() {
        return store_robot;
    }

    public void setStore_robot(StoreModel store_robot) {
        this.store_robot = store_robot;
    }

    public List<ServiceModel> getServices() {
        return services;
    }

    public void setServices(List<ServiceModel> services) {
        this.services = services;
    }
}
