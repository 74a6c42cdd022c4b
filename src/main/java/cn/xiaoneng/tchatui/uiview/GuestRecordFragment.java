/*
 * Fetches a guest's page-view history and lists it. The overridden f(Bundle) starts a thread that
 * requests the URL in SharedState.cachedText and sends the response text to the handler as a
 * message with what 10. The handler runs on the thread that built the fragment. It parses the text
 * into PageInfo records and, when parsing gives a list, sets a new GuestRecordAdapter on the list
 * view. Until then the list shows its empty layout.
 */
package cn.xiaoneng.tchatui.uiview;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.c.util.HttpUtil;
import cn.xiaoneng.tchatui.adapter.GuestRecordAdapter;
import cn.xiaoneng.tchatui.tracking.PageInfo;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.tchatui.uiutils.SharedState;
import cn.xiaoneng.tchatui.uiutils.TrailJsonParser;

import java.util.ArrayList;
import java.util.List;

public class GuestRecordFragment extends Fragment {

	//储存访客的所有浏览记录
	private List<PageInfo> records = new ArrayList<PageInfo>();
	private View rootView = null;
	private XNListView listView = null;
	private GuestRecordAdapter adapter = null;

	// 在后台线程请求访客轨迹数据
	@Override
	public void f(Bundle savedInstanceState) {
		super.f(savedInstanceState);
		new Thread(new Runnable() {
			public void run() {
				Logger.log("GuestRecordFragment # onCreate # thread run, trail url: " + SharedState.cachedText);
				Message msg = Message.obtain();
				msg.what = 10;
				// Only the network call runs on the new thread; the handler does all the view
				// work.
				msg.obj = HttpUtil.getRequest(SharedState.cachedText);
				handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(AppResources.LayoutRes.xn_guest_record_fragment, container, false);
		listView = (XNListView)rootView.findViewById(AppResources.IdRes.guest_record_list);
		// ListView shows this layout while it has no adapter or its adapter is empty.
		listView.setEmptyView(rootView.findViewById(AppResources.IdRes.guest_record_empty_list_layout));
		return rootView;
	}

	@Override
	public void s() {
		super.s();
		rootView = null;
	}

	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			if(msg.what == 10){
				String jsonText = (String)msg.obj;
				// A null parse result sets no adapter, so the list stays on its empty layout and
				// records is left null.
				records = TrailJsonParser.getAllPVToList(jsonText);
				if(records != null){
					adapter = new GuestRecordAdapter(f(), records);
					listView.setAdapter(adapter);
				}
			}
		}
	};
}
