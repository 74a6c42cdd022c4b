/*
 * Callback that delivers the transfer groups along with their group type.
 */
package cn.xiaoneng.t2dui.api;

import cn.xiaoneng.model.TransferPlatform;

import java.util.ArrayList;

public interface TransferUserListener {
	public void transferUserList(int groupType, ArrayList<TransferPlatform> list);
}
