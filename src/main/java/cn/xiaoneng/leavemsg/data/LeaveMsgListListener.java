/*
 * Receives a parsed message list; LeaveMsgManager passes type 1 all, 2 unread, 3 read.
 */
package cn.xiaoneng.leavemsg.data;

import cn.xiaoneng.leavemsg.LeaveMsgInfo;

import java.util.List;

public interface LeaveMsgListListener {

  /** 消息列表 */
  void onMessages(int type, List<LeaveMsgInfo> lmsgList);

}
