/*
 * Plain mutable bean of attribution strings and a remark, reached from CustomerUserInfo through
 * ExtraInfoHolder. Every field defaults to null. Setters store whatever they are given, null
 * included, without trimming or checks.
 */
package cn.xiaoneng.t2d.user.model;

public class ExtraInfo {
    private String region;
    private String channel;
    private String deviceType;
    private String referrer;
    private String campaign;
    /**
     * The explicit null matches the default the other fields get implicitly.
     */
    private String remark = null;

    public void setRegion(String region){
        this.region = region;
    }
    public String getRegion(){
        return this.region;
    }
    public void setChannel(String channel){
        this.channel = channel;
    }
    public String getChannel(){
        return this.channel;
    }
    public void setDeviceType(String deviceType){
        this.deviceType = deviceType;
    }
    public String getDeviceType(){
        return deviceType;
    }
    public void setReferrer(String referrer){
        this.referrer = referrer;
    }
    public String getReferrer(){
        return referrer;
    }
    public void setCampaign(String campaign){
        this.campaign = campaign;
    }
    public String getCampaign(){
        return campaign;
    }
    public String getRemark(){
        return remark;
    }
    public void setRemark(String remark){
        this.remark = remark;
    }
}
