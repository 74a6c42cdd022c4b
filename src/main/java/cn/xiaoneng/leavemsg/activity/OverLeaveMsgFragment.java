/*
 * Shows the leave messages of category 3 (processed messages) in a list. The overridden h method
 * registers this fragment with LeaveMsgManager in the third listener slot, wires the list view and
 * its tap handler, and builds an adapter over the messages list. onMessages ignores other
 * categories and null lists, and otherwise replaces the list contents on the UI thread and
 * notifies the adapter. h reads getView(), so it needs the view from onCreateView.
 */
package cn.xiaoneng.leavemsg.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.xiaoneng.AppResources.IdRes;
import cn.xiaoneng.AppResources.LayoutRes;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.leavemsg.LeaveMsgInfo;
import cn.xiaoneng.leavemsg.adapter.LeaveMsgAdapter;
import cn.xiaoneng.leavemsg.data.LeaveMsgListListener;
import cn.xiaoneng.leavemsg.data.LeaveMsgManager;
import cn.xiaoneng.tchatui.uiview.XNListView;

import java.util.ArrayList;
import java.util.List;

/**
 * <p> 记录已处理留言 </p>
 */
public class OverLeaveMsgFragment extends Fragment implements LeaveMsgListListener{

	XNListView listView;	// 已处理留言列表控件
	LeaveMsgAdapter adapter; // 已处理留言内容适配器
	/**
	 * The adapter holds this same list object, so updates must clear and refill it rather than
	 * replace it, or the adapter would keep the old rows.
	 */
	List<LeaveMsgInfo> messages = new ArrayList<LeaveMsgInfo>();

	/**
	 * <p> onCreateView. </p>
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// 加载已处理留言列表布局
		return inflater.inflate(LayoutRes.fragment_leavemsg_over, container, false);
	}

	/**
	 * <p> 注册监听并初始化列表控件 </p>
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void h(Bundle savedInstanceState) {
		super.h(savedInstanceState);
		// Only the third slot is filled here; the all and pending fragments use the first and
		// second.
		LeaveMsgManager.setListeners(null,null,this);

		listView = (XNListView)getView().findViewById(IdRes.leavelist_over);
		listView.setEmptyView(getView().findViewById(IdRes.processed_leave_msg_empty_list_layout));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (messages == null)
					return;
				// Tap positions are one ahead of the list index, so the row at position 1 opens
				// messages.get(0).
				LeaveMsgManager.openDetail(view.getContext(), messages.get(position-1));
			}
		});

		adapter = new LeaveMsgAdapter(getView().getContext(), messages);
		listView.setAdapter(adapter);
	}

	@Override
	public void onMessages(int category, List<LeaveMsgInfo> list)
	{
		// 3: 已处理留言
		if (category != 3)
			return;
		if (list == null)
			return;
		// The update is posted to the list view, so the list changes and the adapter is notified
		// on the thread that draws the rows.
		listView.post(new Runnable() {
			@Override
			public void run() {
				messages.clear();
				messages.addAll(list);
				Logger.info("留言信息", "_leavemsglist_over.size()=" + messages.size());
				adapter.notifyDataSetChanged();
			}
		});
	}
}
