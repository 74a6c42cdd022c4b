/*
 * List adapter that turns a list of LeaveMsgInfo into rows showing customer name, shortened
 * content and formatted creation time. getView reuses recycled rows through a ViewHolder kept in
 * each row's tag, so the child views are looked up only when a row is first inflated. A null list
 * is reported as zero rows.
 */
package cn.xiaoneng.leavemsg.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.xiaoneng.AppResources.IdRes;
import cn.xiaoneng.AppResources.LayoutRes;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.leavemsg.LeaveMsgInfo;
import cn.xiaoneng.t2dui.util.TimeFormatter;

import java.util.List;

/**
 * 展示留言信息适配器
 */
public class LeaveMsgAdapter extends BaseAdapter {

	private Context context;

	private List<LeaveMsgInfo> leaveMsgs;

	public LeaveMsgAdapter(Context context, List<LeaveMsgInfo> leaveMsgs) {
		this.leaveMsgs = leaveMsgs;
		this.context = context;
	}

	@Override
	public int getCount() {
		if (leaveMsgs != null) {
			return leaveMsgs.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int arg0) {
		if (leaveMsgs != null) {
			return leaveMsgs.get(arg0);
		} else {
			return 0;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Logger.info("留言信息", "_leavemsglist.size()="+leaveMsgs.size());
		ViewHolder holder;
		final LeaveMsgInfo leaveMsg = leaveMsgs.get(position);
		// A new row is inflated without a parent and its child views cached in a holder; a
		// recycled row takes its holder back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					LayoutRes.leavemsg_item, null);
			holder.itemLayout = (RelativeLayout) convertView
					.findViewById(IdRes.rl_leavemsginfo_item);
			holder.goInfoIcon = (ImageView) convertView.findViewById(IdRes.iv_go_leaveinfo);
			holder.nicknameView = (TextView) convertView
					.findViewById(IdRes.tv_nname);

			holder.contentView = (TextView) convertView
					.findViewById(IdRes.tv_ncontent);

			holder.timeView = (TextView) convertView
					.findViewById(IdRes.tv_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String nickname = leaveMsg.getCustomerName();
		// Names of 20 or more characters are cut to their first 19; a 25-character name shows 19
		// characters, while a 19-character name is shown whole.
		if (nickname.length() < 20) {
			holder.nicknameView.setText(nickname);
		} else {
			holder.nicknameView.setText(nickname.substring(0,19));
		}
		String content = leaveMsg.getContent();
		// Content longer than 8 characters shows its first 8 followed by "..."; 12 characters
		// become 8 plus the dots, while exactly 8 are shown unchanged.
		if (content.length() > 8) {
			String shortContent = content.substring(0, 8);
			holder.contentView.setText(shortContent+"...");
		} else {
			holder.contentView.setText(content);
		}
		// padTimestamp normalises the raw creation time before formatDateTime turns it into
		// display text.
		holder.timeView.setText(TimeFormatter.getInstance().formatDateTime(
				TimeFormatter.getInstance().padTimestamp(leaveMsg.getCreateTime())));
		return convertView;
	}

	/**
	 * Holds a row's child views so repeated getView calls skip findViewById.
	 */
	class ViewHolder {
		RelativeLayout itemLayout;
		ImageView goInfoIcon;
		TextView nicknameView;
		TextView contentView;
		TextView timeView;
	}

}
