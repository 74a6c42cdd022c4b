/*
 * Receives a message count per category; LeaveMsgManager passes 0 all, 1 unread, 2 read.
 */
package cn.xiaoneng.leavemsg.data;

public interface LeaveMsgCountListener {

  /** 留言消息数量 */
  void onLeaveMsgCount(int type, int count);

}
