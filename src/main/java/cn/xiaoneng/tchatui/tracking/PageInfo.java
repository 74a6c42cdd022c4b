/*
 * Mutable holder for one page-view record. It keeps a page URL, a title, pvTimeStamp, pvTime, an
 * order id, a visit day, timesLong and a remark, all strings that start as null. pvTimeStamp and
 * timesLong have setters but no getters, so outside the class their values can be read only
 * through toString.
 */
package cn.xiaoneng.tchatui.tracking;

public class PageInfo {
    private String pageUrl		= null;
    private String pageTitle	= null;
    private String pvTimeStamp	= null;
    private String pvTime		= null;
    private String orderId 		= null;
    private String visitDay		= null;
    private String timesLong	= null;
    private String remark		= null;
    
    public String getPageUrl() {
        return pageUrl;
    }
    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }
    public String getPageTitle() {
        return pageTitle;
    }
    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }
    public void setPvTimeStamp(String pvTimeStamp) {
        this.pvTimeStamp = pvTimeStamp;
    }
    public String getPvTime() {
        return pvTime;
    }

    public void setPvTime(String pvTime) {
        this.pvTime = pvTime;
    }
    public String getOrderId() {
        return orderId;
    }
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
    public String getVisitDay() {
        return visitDay;
    }
    public void setVisitDay(String visitDay) {
        this.visitDay = visitDay;
    }
    public void setTimesLong(String timesLong) {
        this.timesLong = timesLong;
    }
    public String getRemark() {
        return remark;
    }
    public void setRemark(String remark) {
        this.remark = remark;
    }

    @Override
    public String toString() {
        // Lists every field except remark; any unset field prints as "null".
        return "pageUrl = "+pageUrl+"; pageTitle = "+pageTitle+"; pvTimeStamp = "+pvTimeStamp+"; pvTime = "+pvTime+"; orderId = "+orderId+"; visitDay = "+visitDay+"; timesLong = "+timesLong;
    }
}
