package cn.xiaoneng.t2dui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.xiaoneng.AppResources.ColorRes;
import cn.xiaoneng.AppResources.DrawableRes;
import cn.xiaoneng.AppResources.IdRes;
import cn.xiaoneng.AppResources.LayoutRes;
import cn.xiaoneng.AppResources.StringRes;
import cn.xiaoneng.c.util.TextCountDownTimer;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.t2d.user.model.BaseUserInfo;
import cn.xiaoneng.t2d.user.model.VisitorUserInfo;
import cn.xiaoneng.t2dui.util.TimeFormatter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Binds visitor sessions to rows; each row's unread badge, blacklist state, transfer status,
 * avatar, name, time and last message are set in getView.
 */
public class ConsultationAdapter extends BaseAdapter {

	private Context context = null;
	
	private boolean editMode = false;
	
	private int viewMode = 0;
	
	private int sortOrder = 0;
	
	private List<BaseUserInfo> sessions = null;
	
	protected Set<String> cachedKeys = new HashSet<String>();
	
	private Map<Integer, Bitmap> avatarCache = new HashMap<Integer, Bitmap>();
	
	private Map<Integer, Bitmap> grayAvatarCache = new HashMap<Integer, Bitmap>();
	
	public ConsultationAdapter(final Context context, List<BaseUserInfo> sessions) {
		this.context = context;
		this.sessions = sessions;
	}

	public void setSessions(List<BaseUserInfo> sessions) {
		this.sessions = sessions;
		notifyDataSetChanged();
	}

	public void setScrolling(boolean editMode) {
		this.editMode = editMode;
	}

	public void setFirstVisiblePosition(int mode) {
		this.viewMode = mode;
	}

	public void setLastVisiblePosition(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	@Override
	public int getCount() {
		if (sessions != null) {
			return sessions.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		// Always null, and getItemId always 0; callers needing a session must index the sessions
		// list themselves.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			// Inflated with a null parent, so layout params declared on the row's root are not
			// applied.
			convertView = LayoutInflater.from(context).inflate(LayoutRes.consultation_msg_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.itemLayout = (RelativeLayout) convertView.findViewById(IdRes.ntr);
			viewHolder.contentLayout = (RelativeLayout) convertView.findViewById(IdRes.nl_all);
			viewHolder.iconView = (ImageView) convertView.findViewById(IdRes.nicon);
			viewHolder.nameView = (TextView) convertView.findViewById(IdRes.nname);
			viewHolder.contentView = (TextView) convertView.findViewById(IdRes.ncontent);
			viewHolder.timeView = (TextView) convertView.findViewById(IdRes.ntime);
			viewHolder.transferView = (TextView) convertView.findViewById(IdRes.transfer_action_result_text);
			viewHolder.deleteButton = (Button) convertView.findViewById(IdRes.item_delete);

			viewHolder.imageView = (ImageView) convertView.findViewById(IdRes.n_image);
			viewHolder.text1TotalView = (TextView) convertView.findViewById(IdRes.n_text1_total);
			viewHolder.switchIcon = (ImageView) convertView.findViewById(IdRes.iv_switch);

			viewHolder.blackIcon = (ImageView) convertView.findViewById(IdRes.iv_black);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (sessions == null || sessions.size() == 0) {
			return convertView;
		}
		
		//根据position获得相应的条目视图
		final VisitorUserInfo guestUserInfoForItem = (VisitorUserInfo) sessions.get(position);
		// Every entry in sessions must be a VisitorUserInfo, or the cast above throws
		// ClassCastException.
		Logger.info("ljj001,ConsultationAdapter ## guestUserInfoForItem=" + guestUserInfoForItem.toString());
		viewHolder.position = position;
		
		Logger.info("ljj001,ConsultationAdapter ## guestUserInfoForItem.getUnreadMsgCount=" + guestUserInfoForItem.getUnreadMsgCount());
		// Unread count: 0 or -2 hides itemLayout, a positive count shows a number capped at "99+"
		// (150 shows "99+"), and -1 shows a dot. Other negative values leave visibility as it was.
		if(guestUserInfoForItem.getUnreadMsgCount() == 0 || guestUserInfoForItem.getUnreadMsgCount() == -2) {
			viewHolder.itemLayout.setVisibility(View.INVISIBLE);
		} else{
			if(guestUserInfoForItem.getUnreadMsgCount() > 0){//未读大于0显示condition的数目
				viewHolder.itemLayout.setVisibility(View.VISIBLE);
				viewHolder.text1TotalView.setVisibility(View.VISIBLE);
				int msgCount =guestUserInfoForItem.getUnreadMsgCount();
				if(msgCount < 100){
					viewHolder.text1TotalView.setText(""+msgCount);
				}else if( msgCount >=100){
					viewHolder.text1TotalView.setText("99+");
				}
			}else if(guestUserInfoForItem.getUnreadMsgCount()== -1 ){//未读-1显示一个小红点
				viewHolder.itemLayout.setVisibility(View.VISIBLE);
				viewHolder.imageView.setVisibility(View.VISIBLE);
			}
		}
		 
		//加入到黑名单机制 （0：未加入黑名单 1：加入到黑名单）
		if(guestUserInfoForItem.getPageCount() == 1) {
			// Runs after the unread check, so a blacklisted row shows itemLayout and hides the
			// count whatever the unread value was.
			viewHolder.itemLayout.setVisibility(View.VISIBLE);
			viewHolder.text1TotalView.setVisibility(View.GONE);
			viewHolder.blackIcon.setVisibility(View.VISIBLE);
			viewHolder.contentLayout
					.setBackgroundColor(context.getResources().getColor(ColorRes.blacklist_color));
		} else{
			viewHolder.blackIcon.setVisibility(View.GONE);
			viewHolder.contentLayout.setBackground(context.getResources().getDrawable(
					DrawableRes.leave_list_bc));
		}

		//设置转接相关信息
		bindTransferStatus(viewHolder.transferView, guestUserInfoForItem.getQueuePosition(), guestUserInfoForItem.getQueueTotal(), guestUserInfoForItem.getVisitorDetail());
		viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		//设置头像，无缓存时使用默认头像
		Bitmap map = avatarCache.get(position);
		if (map == null) {
			map = BitmapFactory.decodeResource(context.getResources(), DrawableRes.zhijie);
		}
		// getVisitCount() is passed as transferStatus; a value of 1 keeps the avatar in color.
		setAvatar(guestUserInfoForItem.getStatus(), guestUserInfoForItem.getVisitCount(), 
				map, viewHolder.iconView, position);

		// Only 0 and 1 show the switch icon; -1 and any other value hide it.
		switch (guestUserInfoForItem.getWaitingPosition()) {
			case -1:
				viewHolder.switchIcon.setVisibility(View.GONE);
				break;
			case 0:
				viewHolder.switchIcon.setVisibility(View.VISIBLE);
				viewHolder.switchIcon.setImageResource(DrawableRes.switchto);
				break;
			case 1:
				viewHolder.switchIcon.setVisibility(View.VISIBLE);
				viewHolder.switchIcon.setImageResource(DrawableRes.inviteto);
				break;
			default:
				viewHolder.switchIcon.setVisibility(View.GONE);
				break;
		}


		//设置用户是否在线
		 boolean editMode = this.editMode;
		 // Must stay after setAvatar: pending status 0 replaces whatever avatar was just set with
		 // the offline image.
		 if (guestUserInfoForItem.getPendingStatus() == 0){
		 Bitmap offline = BitmapFactory.decodeResource(context.getResources(),DrawableRes.zhijie_offline);
		 viewHolder.iconView.setImageBitmap(offline);
		 }

		//设置用户名
		setNameText(viewHolder.nameView, guestUserInfoForItem.getCity(), guestUserInfoForItem.getUserName());

		//设置时间显示
		setTimeText(viewHolder.timeView, guestUserInfoForItem.getUpdateRecentTime() + "", guestUserInfoForItem.getUpdateRecentTime() + "");

		//设置最后一条消息内容
		String msg = guestUserInfoForItem.getLatestMessage();
		Logger.info("ljj001,ConsultationAdapter ## latestMessage=" + msg);
		if(msg != null && msg.trim().length() > 0) {
			// Newlines are removed before the length check, so the 15-character limit applies to
			// the joined text; a 20-character message shows its first 15 characters and "...".
			if(msg.contains("\n")) {
				msg = msg.replace("\n", "");
			}
			if(msg.length() > 15) {
				viewHolder.contentView.setText(msg.subSequence(0, 15) + "...");
			} else {
				viewHolder.contentView.setText(msg);
			}
		} else {
			// Null or whitespace-only messages show the no_new_message string.
			viewHolder.contentView.setText(context.getResources().getString(StringRes.no_new_message));
		}
		
		return convertView;
	}

	/**
	 * 设置转接相关信息.
	 *
	 * @param transferView
	 * @param queuePosition
	 * @param queueTotal
	 */
	public void bindTransferStatus(final TextView transferView, int queuePosition, int queueTotal, TextCountDownTimer countDownTimer) {
		if (transferView == null || this.context == null) {
			return;
		}

		// -1 in either value hides the view; with queuePosition -1 no branch below applies.
		if (queuePosition == -1 || queueTotal == -1) {
			transferView.setVisibility(View.GONE);
		}

		// Only queue positions 0, 2 and 3 act. Within them queueTotal selects: 2 the refusal tip,
		// 3 the timeout tip, 0 or 1 hidden, 4 the countdown.
		if (queuePosition == 0 || queuePosition == 3 || queuePosition == 2) {
			if (queueTotal == 2) {
				if (countDownTimer != null) {
					countDownTimer.cancel();
					countDownTimer = null;
				}
				// 转接失败
				transferView.setVisibility(View.VISIBLE);
				String tip = context.getResources().getString(StringRes.xn_transfer_refuse_tip);
				transferView.setTextColor(context.getResources().getColor(ColorRes.xn_transfer_refuse_color));
				transferView.setText(tip);
			}

			if (queueTotal == 3) {
				// 接入超时
				if (countDownTimer != null) {
					countDownTimer.cancel();
					countDownTimer = null;
				}
				transferView.setVisibility(View.VISIBLE);
				String tip = context.getResources().getString(StringRes.xn_transfer_timeout_tip);
				transferView.setTextColor(context.getResources().getColor(ColorRes.xn_transfer_timeout_color));
				transferView.setText(tip);
			}

			if (queueTotal == 0 || queueTotal == 1) {
				// 取消倒计时，将信息隐藏
				if (countDownTimer != null) {
					countDownTimer.cancel();
					countDownTimer = null;
				}

				transferView.setText("");
				transferView.setVisibility(View.GONE);
			}

			// 转接中
			if (queueTotal == 4 && countDownTimer != null) {
				transferView.setVisibility(View.VISIBLE);
				countDownTimer.configure(transferView, context.getResources().getColor(ColorRes.xn_transfer_countdown_color), "[" +
						context.getResources().getString(StringRes.xncustomerui_transfering_tip), "s]");
			}
		}
	}

	public void setAvatar(int status, int transferStatus,
						  Bitmap avatar, ImageView iconView, int position) {
		// Status 1 or transferStatus 1 shows the avatar as is; anything else shows a grayscale
		// copy.
		if(status == 1 || transferStatus == 1) {
			iconView.setImageBitmap(avatar);
		} else {
			Bitmap grayAvatar = grayAvatarCache.get(position);
			if(grayAvatar == null) {
				int bitmapheight = avatar.getHeight();
				// ARGB_4444 uses 2 bytes per pixel, so a 100x100 avatar copy takes 20,000 bytes.
				Bitmap bitmap = Bitmap.createBitmap(
						avatar.getWidth(),
						bitmapheight, Bitmap.Config.ARGB_4444);
				Canvas c = new Canvas(bitmap);
				Paint paint = new Paint();
				ColorMatrix hueMatrix = new ColorMatrix();
		        float value = 0.5f;
		        hueMatrix.set(new float[] { 1, 0, 0, 0, 0,    
		           0, 1, 0, 0, 0,    
		           0, 0, 1, 0, 0,    
		           0, 0, 0, value, 0 });
		        // setSaturation(0) rewrites the whole matrix, so the 0.5 alpha set above does not
		        // reach the filter.
		        hueMatrix.setSaturation(0);
		        paint.setColorFilter(new ColorMatrixColorFilter(hueMatrix));
				c.drawBitmap(avatar, 0, 0, paint);
				iconView.setImageBitmap(bitmap);
			} else {
				iconView.setImageBitmap(grayAvatar);
			}
		}
	}
	
	/**
	 * 拼接姓名
	 * @param nameView
	 * @param city
	 * @param userName
	 */
	private void setNameText(TextView nameView, String city, String userName) {
		// A null userName throws inside the try; the exception is swallowed and nameView keeps its
		// previous text.
		try {
			// String concatenation turns a null city into "(null)"; both that and "()" show the
			// user name alone.
			String nameText = "(" + city + ")";
			if("()".equals(nameText)) {
				// Truncation counts only the user name: 20 characters become the first 15 plus
				// "...", with any city prefix kept in full.
				if(userName.length() > 15) {
					nameView.setText(userName.substring(0,15) + "...");
				} else {
					nameView.setText(userName);
				}
			} else if("(null)".equals(nameText)) {
				if(userName.length() > 15) {
					nameView.setText(userName.substring(0,15) + "...");
				} else {
					nameView.setText(userName);
				}
			} else {
				String usernameStr = nameText + userName;
				if(userName.length() > 15) {
					nameView.setText(nameText + userName.substring(0,15) + "...");
				} else {
					nameView.setText(usernameStr);
				}
			}

		} catch(Exception e) {
		}
	}

	/**
	 * 时间显示
	 * @param timeStr
	 */
	private void setTimeText(TextView timeView, String timeStr, String timeStr1) {
		// Parsing or formatting failures are logged and leave timeView unchanged.
		try {
			// A timestamp of "0" is shown as the current time.
			if(!"0".equals(timeStr)) {
				timeView.setText(TimeFormatter.getInstance().formatMessageTime(TimeFormatter.getInstance().parseTimestamp(timeStr)));
			}else if ("0".equals(timeStr)) {
				timeView.setText(TimeFormatter.getInstance().formatMessageTime(TimeFormatter.getInstance().parseTimestamp(System.currentTimeMillis() + "")));
			} else if(!"".equals(timeStr1) & timeStr1!=null) {
				timeView.setText(timeStr1);
			} else{
				timeView.setText(context.getResources().getString(StringRes.xn_notime));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Row views found once per inflated row and kept in the row's tag.
	 */
	private static class ViewHolder {
		private RelativeLayout itemLayout;
		private RelativeLayout contentLayout;
		private int position;
		private TextView nameView = null;
		private TextView contentView = null;
		private TextView timeView = null;
		private TextView placeholderView = null;
		private TextView transferView = null;

		private ImageView imageView;
		public Button deleteButton;
		private TextView text1TotalView;
		private ImageView switchIcon;

		private ImageView iconView = null;
		//加入黑名单功能
		private ImageView blackIcon;
	}
}
