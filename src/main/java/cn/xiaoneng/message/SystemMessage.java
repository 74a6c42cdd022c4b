/*
 * Models a system message; there is no constructor setting msgType, so it stays 0 until fromParams
 * sets 5. fromParams reads the parameter map and, when the inner "msgtype" is 3, marks the message
 * as subType 511 and unpacks an evaluation array into rating, proposal and problemId.
 * getSystemText turns subType and those fields into display text from StringResources.
 * buildGoodsUrl derives a goods link from linkType, goodsLink or goodsId, and AppState's site and
 * user ids.
 */
package cn.xiaoneng.message;

import cn.xiaoneng.c.util.DensityUtil;
import cn.xiaoneng.c.util.StringResources;
import cn.xiaoneng.client.AppState;
import cn.xiaoneng.log.Logger;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemMessage extends BaseMessage {
    public String evaluateResult = "";
    public String goodsImage;
    public String goodsLink;
    public String goodsName;
    public String goodsOrder;
    public String goodsPrice;
    public String consultTime = null;
    public String orderId = null;
    public String consultSummary = null;
    public String goodsId = null;
    public int goodsCount = 0;
    public int invitationState = -1;
    public int linkType = 0;
    public int queueState = -1;
    public String remark = null;
    public String evaluateTip = "";
    public String tipText = "";
    public String tipTitle = "";
    public String tag = null;       // 转接的排序键（发起方id）
    public int position = 0;        // subType 60 的 sysid（remoteTransferSession 的转接类型）
    public boolean showInput = false; // 界面：是否显示评价输入框
    /**
     * Defaults used when the evaluate array omits them: rating stays 5 with an empty array, and
     * problemId -1 and proposal "" stay with no matching entries.
     */
    public int rating = 5;
    public int rank = 0;
    public int problemId = -1;
    public String proposal = "";
    public String inviteText = "";
    public String inviteTitle = "";
    public boolean hasEvaluated = false;
    public boolean isInvited = false;

    /**
     * Returns null for a blank company and for any linkType other than 1 or 2, including the
     * default 0. With linkType 1, company "C", site "s", goodsId "g" and param "p", the result is
     * "C/goodsinfo/api.php?siteid=s&itemid=g&itemparam=p&sellerid=<mapped
     * key>&user_id=<uid>&type=2". The parts are joined as they stand, with no URL encoding.
     */
    public String buildGoodsUrl(String goodsKey, String company, String param) {
        try {
            if (company == null || company.trim().length() == 0) {
                return null;
            }
            // Only linkType 1 passes goodsKey through DensityUtil.getSiteIdFromSettingId; linkType 2 uses
            // goodsLink as it stands.
            String sellerId = goodsKey;
            String goodsUrl = null;
            if (this.linkType == 2) {
                if (this.goodsLink == null || this.goodsLink.trim().length() == 0) {
                    return null;
                }
                goodsUrl = this.goodsLink;
            }
            if (this.linkType == 1) {
                if (this.goodsId == null || this.goodsId.trim().length() == 0) {
                    return null;
                }
                sellerId = DensityUtil.getSiteIdFromSettingId(sellerId);
                goodsUrl = company + "/goodsinfo/api.php?siteid=" + AppState.getInstance().siteId + "&itemid=" + this.goodsId + "&itemparam=" + param + "&sellerid=" + sellerId + "&user_id=" + AppState.getInstance().uid + "&type=2";
            }
            return goodsUrl;
        } catch (Exception e) {
            Logger.errorTagged("Exception ", e.toString());
            return null;
        }
    }

    public static SystemMessage fromParams(String msgUserId, JSONObject jsonobj, long msgTimestamp, Map<String, String> paramsmap) {
        try {
            SystemMessage message = new SystemMessage();
            if (paramsmap == null || paramsmap.size() <= 0) {
                Logger.error("createChatTextMessage Failed! paramsmap invalid");
                return null;
            }
            // The outer "type" must be 5; a missing or non-numeric "type" throws and the method
            // returns null.
            int msgType = Integer.valueOf(paramsmap.get("type")).intValue();
            if (msgType != 5) {
                Logger.error("createChatTextMessage Failed! type invalid");
                return null;
            }
            message.userId = msgUserId;
            message.timestamp = msgTimestamp;
            message.msgType = 5;
            message.msgId = paramsmap.get("msgid");
            message.settingId = paramsmap.get("settingid");
            message.settingName = paramsmap.get("settingname");
            message.sessionId = paramsmap.get("sessionid");
            message.text = paramsmap.get("msg");
            // A second key, "msgtype", is also required: if it is missing or not a number, the
            // whole message is dropped even with a valid "type". Any value other than 3 leaves
            // subType 0, for which getSystemText returns "".
            int msgtype = Integer.valueOf(paramsmap.get("msgtype")).intValue();
            if (msgtype == 3) {
                message.subType = 511;
                if (paramsmap.containsKey("result")) {
                    message.evaluateResult = paramsmap.get("result");
                }
                if (paramsmap.containsKey("evaluate")) {
                    String evaluate = paramsmap.get("evaluate");
                    Logger.error("MSG_TYPE_SYSTEM_EVALUATE=" + evaluate);
                    // "evaluate" is a JSON array: element 0 holds the rating as value.value; each
                    // later element is a "proposal" with a string value or a "problem" with a
                    // nested integer (MessageXmlBuilder writes both).
                    JSONArray array = new JSONArray(evaluate);
                    if (array.length() > 0) {
                        JSONObject firstObj = array.getJSONObject(0);
                        message.rating = firstObj.getJSONObject("value").getInt("value");
                    }
                    // Later entries overwrite earlier ones, so with two "proposal" entries the
                    // last wins. A "problem" whose inner object lacks "value" gives problemId 0
                    // through optInt.
                    for (int i = 1; i < array.length(); i++) {
                        JSONObject secondObj = array.getJSONObject(i);
                        String name = secondObj.optString("name");
                        if ("proposal".equals(name)) {
                            message.proposal = secondObj.optString("value");
                        }
                        if ("problem".equals(name)) {
                            message.problemId = secondObj.getJSONObject("value").optInt("value");
                        }
                    }
                }
            }
            // jsonobj plays the role appext has in the other message classes, with the same
            // externalname, nickname, username fallback for the name.
            if (jsonobj != null) {
                if (jsonobj.has("externalname")) {
                    message.userName = jsonobj.getString("externalname");
                }
                if ((message.userName == null || message.userName.trim().length() == 0) && jsonobj.has("nickname")) {
                    message.userName = jsonobj.getString("nickname");
                }
                if ((message.userName == null || message.userName.trim().length() == 0) && jsonobj.has("username")) {
                    message.userName = jsonobj.getString("username");
                }
                if (jsonobj.has("signature")) {
                    message.userSignature = jsonobj.getString("signature");
                }
                if (jsonobj.has("usericon")) {
                    message.userIcon = jsonobj.getString("usericon");
                }
            }
            // The icon file name and directory follow the same rule as in the other classes; a
            // failing config lookup drops the whole message.
            String localName = message.userIcon == null || message.userIcon.trim().length() == 0 ? System.currentTimeMillis() + "_kf_icon" : message.userIcon.substring(message.userIcon.lastIndexOf("/") + 1);
            message.userIconLocal = AppState.getInstance().getUrlConfig().get("xn_pic_dir") + localName;
            return message;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("createChatTextMessage Failed! Exception");
            return null;
        }
    }

    /**
     * Maps subType to text through a chain of checks; any subType not listed, and any exception,
     * gives "".
     */
    public String getSystemText() {
        try {
            if (this.subType == 50) {
                return StringResources.strings.get("xnchatcore_systemmsg_request_evaluate_not_send");
            }
            if (this.subType == 51) {
                return StringResources.strings.get("xnchatcore_systemmsg_request_evaluate");
            }
            if (this.subType == 53) {
                return StringResources.strings.get("xnchatcore_systemmsg_evaluate");
            }
            if (this.subType == 511) {
                // A non-blank problem text from DensityUtil gets ";" appended; otherwise it
                // becomes "" and drops out of the result.
                String problemStr = DensityUtil.getSolutionStatusText(this.problemId);
                if (problemStr != null && problemStr.trim().length() != 0) {
                    problemStr = problemStr + ";";
                } else {
                    problemStr = "";
                }
                // The prefix is built first and then discarded when proposal is blank, so no lone
                // prefix reaches the text.
                String proposalStr = StringResources.strings.get("xnchatcore_systemmsg_request_evaluate_response_1") + this.proposal;
                if (this.proposal == null || this.proposal.trim().length() == 0) {
                    proposalStr = "";
                }
                String title = StringResources.strings.get("xnchatcore_systemmsg_request_evaluate_response_2");
                // With problem text "P" and proposal "x", the result is the response_2 string, the
                // rating text, ";", "P;", then the response_1 string and "x". With neither, it
                // falls back to the response_2 string followed by the raw "result" value.
                if (!problemStr.isEmpty() || !proposalStr.isEmpty()) {
                    return title + DensityUtil.getEvaluationText(this.rating) + ";" + problemStr + proposalStr;
                }
                return title + this.evaluateResult;
            }
            if (this.subType == 56) {
                // subType 56 shows nothing when chat settings have clientGoodsInfoType 2 or when
                // invitationState is 0. Any other state, including the default -1, gets the
                // invitation response text.
                if (AppState.getInstance().chatSettings != null && AppState.getInstance().chatSettings.clientGoodsInfoType == 2) {
                    return "";
                }
                if (this.invitationState == 0) {
                    return "";
                }
                return StringResources.strings.get("xnchatcore_systemmsg_invitation_response");
            }
            if (this.subType == 515) {
                return StringResources.strings.get("xnchatcore_systemmsg_consultation_sum_1") + this.consultSummary;
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
