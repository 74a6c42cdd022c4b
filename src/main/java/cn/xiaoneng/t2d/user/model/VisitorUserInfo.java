/*
 * Adds website-visitor data to BaseUserInfo: visit and page counts, language, referrer, priority,
 * waiting and queue positions, notes, satisfaction, chat target and transfer details. getUserName
 * is overridden so an active transfer tag's name replaces the stored nickname. Queue-related ints
 * start at -1, note and lastMessage at "" rather than null, and language at "zh-CN".
 */
package cn.xiaoneng.t2d.user.model;

import cn.xiaoneng.c.util.ChatTarget;
import cn.xiaoneng.c.util.TextCountDownTimer;

/**
 * 网站访客信息
 */
public class VisitorUserInfo extends BaseUserInfo {

	/**
	 * 访问次数
	 */
	private int visitCount = 0;

	/**
	 * 网页数量
	 */
	private int pageCount = 0;

	/**
	 * 语言
	 */
	private String language = "zh-CN";

	/**
	 * 访客来源
	 */
	private String referer = null;

	/**
	 * 入口地址
	 */
	private String entryUrl = null;

	/**
	 * 优先级
	 */
	private int priority = 0;

	/**
	 * 等待位置
	 */
	private int waitingPosition = -1;
	/**
	 * 当前排队位置
	 */
	private int queuePosition = -1;
	/**
	 * 当前排队总数
	 */
	private int queueTotal = -1;


	/**
	 * Starts null and is only stored and returned here.
	 */
	private TextCountDownTimer visitorDetail = null;




	/**
	 * 客帐户字段
	 */
	private String visitorNote = "";

	/**
	 * 客帐户字段
	 */
	private String lastMessage = "";

	/**
	 * 访客满意度
	 */
	private int satisfaction = 0;

	private String sourcePage = null;

	/**
	 * 对话目标
	 */
	private ChatTarget chatTarget = null;

	/**
	 * 转接信息
	 */
	private UserTrailInfo transferInfo = null;

	/**
	 * 转接状态
	 */
	private UserTag transferStatus = null;

	/**
	 * A transferStatus with tagType 1 and tagName "A" makes this return "A". A null tag, or any
	 * other tagType, falls back to the userName field. That field is read directly rather than
	 * through super.getUserName().
	 */
	@Override
	public String getUserName() {
		if (transferStatus != null && transferStatus.isActive()) {
			return transferStatus.getTagName();
		}else {
			return super.userName;
		}
	}


	public void setChatTarget(ChatTarget chatTarget){
		this.chatTarget = chatTarget;
	}

	/**
	 * -1 until set, which keeps it distinct from a real position 0.
	 */
	public int getWaitingPosition() {
		return waitingPosition;
	}

	public void setWaitingPosition(int position) {
		this.waitingPosition = position;
	}
	public int getQueuePosition() {
		return queuePosition;
	}
	public void setQueuePosition(int position) {
		this.queuePosition = position;
	}
	/**
	 * -1 until set, so a queue that is actually empty can be told apart from one never reported.
	 */
	public int getQueueTotal() {
		return queueTotal;
	}

	public void setQueueTotal(int total) {
		this.queueTotal = total;
	}

	public int getVisitCount() {
		return this.visitCount;
	}
	public int getPageCount() {
		return this.pageCount;
	}

	public void setPageCount(int pageCount){
		this.pageCount =pageCount;
	}
	public int getPriority(){
		return this.priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getReferer(){
		return referer;
	}

	public void setReferer(String referer) {
		this.referer = referer;
	}

	public TextCountDownTimer getVisitorDetail() {
		return visitorDetail;
	}

	public void setVisitorDetail(TextCountDownTimer visitorDetail) {
		this.visitorDetail = visitorDetail;
	}

	/**
	 * Non-null by default; it becomes null only if setVisitorNote(null) is called.
	 */
	public String getVisitorNote() {
		return visitorNote;
	}

	public void setVisitorNote(String note) {
		this.visitorNote = note;
	}


	public String getLastMessage() {
		return this.lastMessage;
	}

	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}



	public int getSatisfaction() {
		return satisfaction;
	}

	public void setSatisfaction(int satisfaction) {
		this.satisfaction = satisfaction;
	}

	public String getSourcePage() {
		return sourcePage;
	}

	public void setSourcePage(String sourcePage) {
		this.sourcePage = sourcePage;
	}

}
