/*
 * Shows a visitor's browsing records, one PageInfo per row: the visit day and time, a source name
 * looked up from the record's remark, the order id after a fixed prefix string, and the page title
 * in blue. Views are recycled through a GuestRecordHolder kept in the view tag. Tapping the title
 * opens the page's URL in XNExplorerActivity, passed under the "urlintextmsg" extra, when the URL
 * is not blank. A null record list gives a count of zero.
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
import cn.xiaoneng.AppResources.StringRes;
import cn.xiaoneng.tchatui.activity.XNExplorerActivity;
import cn.xiaoneng.tchatui.tracking.PageInfo;
import cn.xiaoneng.c.util.SearchEngineNames;

import java.util.List;

public class GuestRecordAdapter extends BaseAdapter {

	private Context context = null;
	private List<PageInfo> records = null;
	
	public GuestRecordAdapter(Context context, List<PageInfo> records){
		this.context = context;
		this.records = records;
	}
	
	@Override
	public int getCount() {
		if (records == null) {
			return 0;
		}
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		if (records == null) {
			return null;
		}
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final PageInfo pageInfo = records.get(position);
		
		GuestRecordHolder guestRecordHolder = null;
		if (convertView == null) {
			guestRecordHolder = new GuestRecordHolder();
			convertView = LayoutInflater.from(context).inflate(LayoutRes.xn_guest_record_list, null);
			
			guestRecordHolder.firstLayout = (RelativeLayout)convertView.findViewById(IdRes.first_layout);
			guestRecordHolder.secondLayout = (RelativeLayout)convertView.findViewById(IdRes.second_layout);
			guestRecordHolder.titleLayout = (RelativeLayout)convertView.findViewById(IdRes.title_layout);
			guestRecordHolder.timeText = (TextView)convertView.findViewById(IdRes.title_time);
			guestRecordHolder.sourceText = (TextView)convertView.findViewById(IdRes.title_source);
			guestRecordHolder.guestTimeText = (TextView)convertView.findViewById(IdRes.guest_record_time);
			guestRecordHolder.orderIdText = (TextView)convertView.findViewById(IdRes.guest_record_orderid);
			guestRecordHolder.titleText = (TextView)convertView.findViewById(IdRes.guest_record_title);
			guestRecordHolder.stayTimeText = (TextView)convertView.findViewById(IdRes.guest_record_stay_time);
			
			convertView.setTag(guestRecordHolder);
		} else {
			guestRecordHolder = (GuestRecordHolder)convertView.getTag();
		}
		
		String title = pageInfo.getPageTitle();
		SpannableStringBuilder builder = null;
		// A null or whitespace-only title leaves builder null, so the setText below clears the
		// title view instead of leaving a recycled row's old title in place.
		if (title != null && !title.trim().isEmpty()) {
			builder = new SpannableStringBuilder(title);   
			ForegroundColorSpan blueSpan = new ForegroundColorSpan(Color.BLUE);
			// The span covers the whole title, from 0 to title.length(). With
			// SPAN_EXCLUSIVE_INCLUSIVE, text appended at its end would also be blue.
			builder.setSpan(blueSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		
		String remark = pageInfo.getRemark();
		String searchEngineName = SearchEngineNames.getInstance().lookupName(remark);
		// The header time joins day and time with a single space, while the second time view below
		// shows the time alone.
		guestRecordHolder.timeText.setText(pageInfo.getVisitDay() + " " + pageInfo.getPvTime());
		guestRecordHolder.sourceText.setText(searchEngineName);
		guestRecordHolder.guestTimeText.setText(pageInfo.getPvTime());
		guestRecordHolder.orderIdText.setText(context.getResources().getString(StringRes.xnchatui_orderid_tip)+pageInfo.getOrderId());
		guestRecordHolder.titleText.setText(builder);
		// A new listener is set on every bind, so a recycled row opens the URL of the PageInfo it
		// now shows, not the one it showed before.
		guestRecordHolder.titleText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = pageInfo.getPageUrl();
				// The URL is read at tap time, and a null or blank URL does nothing.
				if (url != null && !url.trim().isEmpty()) {
					Intent intent = new Intent(v.getContext(), XNExplorerActivity.class);
					intent.putExtra("urlintextmsg", url);
					v.getContext().startActivity(intent);
				}
			}
		});
		
		return convertView;
	}

	class GuestRecordHolder{
		RelativeLayout firstLayout;
		RelativeLayout secondLayout;
		RelativeLayout titleLayout;
		TextView timeText;
		TextView sourceText;
		TextView guestTimeText;
		TextView orderIdText;
		TextView titleText;
		TextView stayTimeText;
	}
}
