/*
 * Shows a visitor's trail as rows built from maps with "title" and "content" keys, recycling views
 * through a GuestTrailHolder held in the view tag. For the row whose title equals one fixed
 * string, the content is parsed as a JSON array and its first element is shown in blue; tapping it
 * opens that URL in XNExplorerActivity. Every other row shows the content as plain text with no
 * click action.
 */
package cn.xiaoneng.tchatui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.xiaoneng.AppResources.IdRes;
import cn.xiaoneng.AppResources.LayoutRes;
import cn.xiaoneng.tchatui.activity.XNExplorerActivity;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class GuestTrailAdapter extends BaseAdapter {

	private Context context = null;
	private List<Map<String, String>> trails = null;
	
	public GuestTrailAdapter(Context context, List<Map<String, String>> trails){
		this.context = context;
		this.trails = trails;
	}
	
	@Override
	public int getCount() {
		if (trails == null) {
			return 0;
		}
		return trails.size();
	}

	@Override
	public Object getItem(int position) {
		if (trails == null) {
			return null;
		}
		return trails.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GuestTrailHolder guestTrailHolder = null;
		Map<String, String> trail = trails.get(position);
		
		if (convertView == null) {
			guestTrailHolder = new GuestTrailHolder();
			convertView = LayoutInflater.from(context).inflate(LayoutRes.xn_guest_trail_list, null);
			
			guestTrailHolder.trailLayout = (RelativeLayout)convertView.findViewById(IdRes.guest_trail_layout);
			guestTrailHolder.titleText = (TextView)convertView.findViewById(IdRes.guest_trail_title);
			guestTrailHolder.contentText = (TextView)convertView.findViewById(IdRes.guest_trail_content);
			
			convertView.setTag(guestTrailHolder);
		} else {
			guestTrailHolder = (GuestTrailHolder)convertView.getTag();
		}
		
		String title = trail.get("title");
		final String content = trail.get("content");
		guestTrailHolder.titleText.setText(title);
		// Calling equals on the literal keeps a null title from throwing.
		if ("咨询发起页".equals(title)) {
			try {
				// Content that is not JSON array text makes this throw. The catch below then
				// prints the trace and skips setting the content text and listener.
				final JSONArray jsonArray = new JSONArray(content);
				// optString(0) returns an empty string instead of throwing when the array is
				// empty, so the span then covers zero characters.
				String startUrl = jsonArray.optString(0);
				SpannableStringBuilder builder = new SpannableStringBuilder(startUrl);   
				ForegroundColorSpan blueSpan = new ForegroundColorSpan(Color.BLUE);
				builder.setSpan(blueSpan, 0, startUrl.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				guestTrailHolder.contentText.setText(builder);
				guestTrailHolder.contentText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The URL is read again from the array at tap time, and an empty or blank
						// value opens nothing.
						String url = jsonArray.optString(0);
						if (url != null && !url.trim().isEmpty()) {
							Intent intent = new Intent(v.getContext(), XNExplorerActivity.class);
							intent.putExtra("urlintextmsg", url);
							v.getContext().startActivity(intent);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			guestTrailHolder.contentText.setText(content);
			// Clearing the listener stops a recycled view that came from the link row from still
			// opening that row's URL.
			guestTrailHolder.contentText.setOnClickListener(null);
		}
		
		return convertView;
	}

	class GuestTrailHolder{
		RelativeLayout trailLayout;
		TextView titleText;
		TextView contentText;
	}
}
