package cn.xiaoneng.leavemsg;

import java.io.Serializable;

/**
 * One message a visitor left, as the merchant's leave-message list returns it (LeaveMsgParser).
 * Serializable because the detail screens receive it in the "leavemsginfo" extra. isRead "0"
 * means pending; dealContent is the merchant's handling text, which a reply sends.
 */
public class LeaveMsgInfo implements Serializable {

  /**
   * An explicit id means the serialized form does not depend on a hash computed from the class.
   */
  private static final long serialVersionUID = 1L;

  private String msgId;
  private String customerPhone;
  private String content;
  private String customerName;
  private String createTime;
  private String customerMail;
  private String isRead;
  private String dealContent;
  private String pageUrl;
  private String targetKf;

  /**
   * country, province, city, userId and handleTime are accepted but not stored. createTime is not
   * set here and stays null until setTime.
   */
  public LeaveMsgInfo(String msgId, String phone, String message, String userName, String email, String isRead,
                      String deal, String country, String province, String city, String pageUrl, String kfId,
                      String userId, String handleTime) {
    this.msgId = msgId;
    this.customerPhone = phone;
    this.content = message;
    this.customerName = userName;
    this.customerMail = email;
    this.isRead = isRead;
    this.dealContent = deal;
    this.pageUrl = pageUrl;
    this.targetKf = kfId;
  }

  public String getMsgId() {
    return msgId;
  }

  public String getCustomerPhone() {
    return customerPhone;
  }

  /** 访客的留言内容 */
  public String getContent() {
    return content;
  }

  public String getCustomerName() {
    return customerName;
  }

  /** 留言时间（毫秒或秒的时间戳字串） */
  public String getCreateTime() {
    return createTime;
  }

  public void setTime(String time) {
    this.createTime = time;
  }

  public String getCustomerMail() {
    return customerMail;
  }

  public String getIsRead() {
    return isRead;
  }

  /** 客服的处理内容 */
  public String getDealContent() {
    return dealContent;
  }

  /**
   * This replaces the handling text on this object, which is the text a reply sends.
   */
  public void setDealContent(String dealContent) {
    this.dealContent = dealContent;
  }

  public String getPageUrl() {
    return pageUrl;
  }

  /** 留言的目标客服（kfid） */
  public String getTargetKf() {
    return targetKf;
  }
}
