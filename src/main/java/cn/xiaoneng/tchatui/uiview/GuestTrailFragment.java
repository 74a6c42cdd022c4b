/*
 * Fetches a guest's trail and shows the most recent visit as seven title and content rows. The
 * overridden f(Bundle) requests SharedState.cachedText on a new thread and sends the response to
 * the handler with what 10. The handler parses the latest trail into a map, fillRows appends one
 * row per field to the rows list, and then the adapter is notified if it already exists.
 * onCreateView builds the GuestTrailAdapter over that same rows list, so the handler and the view
 * share both rows and the adapter field.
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
import cn.xiaoneng.c.util.SearchEngineNames;
import cn.xiaoneng.tchatui.adapter.GuestTrailAdapter;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.tchatui.uiutils.SharedState;
import cn.xiaoneng.tchatui.uiutils.TrailJsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GuestTrailFragment extends Fragment {

	private View rootView = null;
	private XNListView listView = null;
	private GuestTrailAdapter adapter = null;
	private List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

	// 在后台线程请求访客轨迹数据
	@Override
	public void f(Bundle savedInstanceState) {
		super.f(savedInstanceState);
		new Thread(new Runnable() {
			public void run() {
				Logger.log("GuestTrailFragment # onCreate # thread run, trail url: " + SharedState.cachedText);
				Message msg = Message.obtain();
				msg.what = 10;
				msg.obj = HttpUtil.getRequest(SharedState.cachedText);
				handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(AppResources.LayoutRes.xn_guest_trail_fragment, container, false);
		listView = (XNListView)rootView.findViewById(AppResources.IdRes.guest_trail_list);
		listView.setEmptyView(rootView.findViewById(AppResources.IdRes.guest_trail_empty_list_layout));

		if(rows != null){
			adapter = new GuestTrailAdapter(f(), rows);
			listView.setAdapter(adapter);
		}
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
				// The message object is the raw response text from the request thread, and the
				// parser turns it into one map of field keys.
				Map<String, String> latest = TrailJsonParser.getLatestTrailToMap(jsonText);
				fillRows(latest);
				// adapter is still null when the response arrives before onCreateView. The rows
				// are then already filled when the adapter is built there.
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * 填充从服务器获取回来的轨迹信息到rows中
	 */
	private void fillRows(Map<String, String> latest){
		try{
			// A null or empty map adds no rows, and the list keeps its empty layout.
			if(latest == null || latest.isEmpty()){
				return;
			}

			// The title array needs at least seven entries. A shorter array throws inside the
			// loop, the exception is caught below, and the rows added before the throw are kept.
			String[] trailTitle = f().getResources().getStringArray(AppResources.ArrayRes.GuestTrailTitle);
			// The index picks both the title and the map key, which fixes the row order: page,
			// source with visit day and time, ip, device, system, browser, timeslong.
			for(int i = 0; i < 7; i++){
				Map<String, String> row = new HashMap<String, String>();
				switch(i){
				case 0:
					row.put("title", trailTitle[0]);
					// The content is a two-element quoted array of page URL and page title: the
					// adapter shows and opens the first. A missing key shows up as the text null.
					row.put("content", "[\"" + latest.get("pageurl") + "\",\"" + latest.get("pagetitle") + "\"]");
					break;
				case 1:
					row.put("title", trailTitle[1]);
					String source = latest.get("source");
					// The source key is first mapped through SearchEngineNames, then visitday and
					// pvtime are appended with single spaces. For example, source s, visitday d
					// and pvtime t give lookupName(s) followed by " d t".
					row.put("content", SearchEngineNames.getInstance().lookupName(source) + " " + latest.get("visitday") + " " + latest.get("pvtime"));
					break;
				case 2:
					row.put("title", trailTitle[2]);
					row.put("content", latest.get("ip"));
					break;
				case 3:
					row.put("title", trailTitle[3]);
					row.put("content", latest.get("device"));
					break;
				case 4:
					row.put("title", trailTitle[4]);
					row.put("content", latest.get("system"));
					break;
				case 5:
					row.put("title", trailTitle[5]);
					row.put("content", latest.get("browser"));
					break;
				case 6:
					row.put("title", trailTitle[6]);
					row.put("content", latest.get("timeslong"));
					break;
				default:
					break;
				}
				// Rows are appended without clearing the list first, so each handled response adds
				// another seven rows.
				rows.add(row);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
