/*
 * Binds each visitor in a flat list to a consultation row showing name with city prefix, latest
 * message preview, time, unread badge, blacklist marking, transfer or invite icon and a
 * transfer-result line. getView casts each item to VisitorUserInfo and passes the pieces to
 * helpers: applyTransferState for the result text and countdown, setAvatar for the colour or
 * greyed avatar, setLimitedText for the name and setTimeText for the timestamp. Row widgets are
 * looked up once at inflation and kept in a ConsultationHolder stored as the view tag. setItems
 * swaps the whole backing list and triggers a redraw.
 */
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

import cn.xiaoneng.AppResources;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.c.util.TextCountDownTimer;
import cn.xiaoneng.t2d.user.model.BaseUserInfo;
import cn.xiaoneng.t2d.user.model.VisitorUserInfo;
import cn.xiaoneng.t2dui.util.TimeFormatter;

import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PendingConsultationAdapter extends BaseAdapter {

    private Context context = null;
    private boolean selected = false;
    private List<BaseUserInfo> items = null;
    protected Set<String> seenIds = new HashSet<String>();
    /**
     * Per-position avatar bitmaps read by getView; on a miss the zhijie drawable is decoded for
     * that bind.
     */
    private Map<Integer, Bitmap> avatarCache = new HashMap<Integer, Bitmap>();
    /**
     * Per-position grey bitmaps read by setAvatar before it draws a new greyed copy.
     */
    private Map<Integer, Bitmap> grayCache = new HashMap<Integer, Bitmap>();

    private int selectedGroup = 0;
    private int selectedChild = 0;
    public PendingConsultationAdapter(Context context, List<BaseUserInfo> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Replaces the list reference rather than copying it, then asks the list view to redraw.
     */
    public void setItems(List<BaseUserInfo> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (this.items != null) {
            return this.items.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    /**
     * Holds the row's child views so findViewById runs only when a row is first inflated; position
     * records which item the row last showed.
     */
    private static class ConsultationHolder {

        private RelativeLayout ntrLayout;
        private RelativeLayout allLayout;
        private TextView nameText = null;
        private ImageView nImage;
        private TextView contentText = null;
        private TextView timeText = null;
        private TextView unusedText = null;
        private TextView totalText, resultText = null;
        private ImageView avatarIcon = null, switchIcon;
        private ImageView blackIcon;
        public Button deleteButton;
        private int position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup group) {
        ConsultationHolder mHolder = null;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(AppResources.LayoutRes.consultation_msg_list_item, null);
            mHolder = new ConsultationHolder();

            mHolder.ntrLayout = (RelativeLayout) view.findViewById(AppResources.IdRes.ntr);
            mHolder.allLayout = (RelativeLayout) view.findViewById(AppResources.IdRes.nl_all);

            mHolder.avatarIcon = (ImageView) view.findViewById(AppResources.IdRes.nicon);
            mHolder.nameText = (TextView) view.findViewById(AppResources.IdRes.nname);
            mHolder.contentText = (TextView) view.findViewById(AppResources.IdRes.ncontent);
            mHolder.timeText = (TextView) view.findViewById(AppResources.IdRes.ntime);
            mHolder.resultText = (TextView) view.findViewById(AppResources.IdRes.transfer_action_result_text);
            mHolder.deleteButton  = (Button)view.findViewById(AppResources.IdRes.item_delete);
            mHolder.nImage = (ImageView) view.findViewById(AppResources.IdRes.n_image);
            mHolder.totalText = (TextView) view.findViewById(AppResources.IdRes.n_text1_total);
            mHolder.switchIcon = (ImageView) view.findViewById(AppResources.IdRes.iv_switch);
            mHolder.blackIcon = (ImageView) view.findViewById(AppResources.IdRes.iv_black);
            view.setTag(mHolder);
        } else {
            mHolder = (ConsultationHolder) view.getTag();
        }

        // With no items the inflated or recycled row is returned without binding any data.
        if (items == null || items.size() == 0) {
            return view;
        }
        // Every element must be a VisitorUserInfo; any other BaseUserInfo subtype fails this cast.
        final VisitorUserInfo guestUserInfoForItem = (VisitorUserInfo) items.get(position);
        Logger.info("dbg001,ConsultationAdapter ## guestUserInfoForItem="+guestUserInfoForItem.toString());
        mHolder.position = position;
        Logger.info("dbg001,ConsultationAdapter ## guestUserInfoForItem.getUnreadMsgCount="+guestUserInfoForItem.getUnreadMsgCount());
        // Unread-count encoding: 0 and -2 hide the badge area, a positive count shows the number,
        // and -1 shows nImage instead. For example 7 shows "7", while 100 or 250 shows "99+". Any
        // other negative value leaves the badge as the recycled row had it.
        if (guestUserInfoForItem.getUnreadMsgCount() == 0||guestUserInfoForItem.getUnreadMsgCount() == -2) {
            mHolder.ntrLayout.setVisibility(View.INVISIBLE);
        } else if (guestUserInfoForItem.getUnreadMsgCount() > 0) {
            mHolder.ntrLayout.setVisibility(View.VISIBLE);
            mHolder.totalText.setVisibility(View.VISIBLE);
            int num = guestUserInfoForItem.getUnreadMsgCount();
            if (num < 100) {
                mHolder.totalText.setText(num + "");
            } else if (num >= 100) {
                mHolder.totalText.setText("99+");
            }
        } else if(guestUserInfoForItem.getUnreadMsgCount()==-1){
            mHolder.ntrLayout.setVisibility(View.VISIBLE);
            mHolder.nImage.setVisibility(View.VISIBLE);
        }

        // Runs after the badge block and overrides it: a page count of 1 forces the badge area
        // visible with the number hidden, shows blackIcon and paints the blacklist colour.
        // Otherwise blackIcon is hidden and the leave_list_bc background is set, so a recycled row
        // loses the colour.
        if (guestUserInfoForItem.getPageCount() == 1) {
            mHolder.ntrLayout.setVisibility(View.VISIBLE);
            mHolder.totalText.setVisibility(View.GONE);
            mHolder.blackIcon.setVisibility(View.VISIBLE);
            mHolder.allLayout.setBackgroundColor(context.getResources().getColor(AppResources.ColorRes.blacklist_color));
        } else {
            mHolder.blackIcon.setVisibility(View.GONE);
            mHolder.allLayout.setBackground(context.getResources().getDrawable(AppResources.DrawableRes.leave_list_bc));
        }
        // The visitor's queue position, queue total and detail timer become applyTransferState's
        // queuePosition, transResult and cntDownTimer arguments.
        applyTransferState(mHolder.resultText, guestUserInfoForItem.getQueuePosition(),
                guestUserInfoForItem.getQueueTotal(), guestUserInfoForItem.getVisitorDetail());
        mHolder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        Bitmap avatar = avatarCache.get(position);
        if (avatar == null) {
            avatar = BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableRes.zhijie);
        }
        // The visit count is passed as the state argument, so either status 1 or a visit count of
        // 1 keeps the colour avatar.
        setAvatar(guestUserInfoForItem.getStatus(), guestUserInfoForItem.getVisitCount(), avatar, mHolder.avatarIcon, position);
        // Pending status 0 replaces whatever setAvatar chose with the offline drawable.
        if (guestUserInfoForItem.getPendingStatus() == 0) {
            Bitmap grayAvatar = BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableRes.zhijie_offline);
            mHolder.avatarIcon.setImageBitmap(grayAvatar);
        }
        setLimitedText(mHolder.nameText, guestUserInfoForItem.getCity(), guestUserInfoForItem.getUserName());

        // The same recent-time value is passed as both arguments, turned into a decimal string;
        // "0" means no time was recorded.
        setTimeText(mHolder.timeText, guestUserInfoForItem.getUpdateRecentTime() + "", guestUserInfoForItem.getUpdateRecentTime() + "");
        String latestMessageStr = guestUserInfoForItem.getLatestMessage();
        Logger.info("dbg001,ConsultationAdapter ## latestMessage="+latestMessageStr);
        // A null or whitespace-only message shows the no_new_message string.
        if (latestMessageStr == null || latestMessageStr.trim().length() <= 0) {
            mHolder.contentText.setText(context.getResources().getString(AppResources.StringRes.no_new_message));
        } else {
            // Newlines are stripped first so the preview stays on one line, then anything over 15
            // characters is cut: a 20-character message shows its first 15 characters followed by
            // "...".
            if (latestMessageStr.contains("\n")) {
                latestMessageStr = latestMessageStr.replace("\n", "");
            }
            if (latestMessageStr.length() > 15) {
                mHolder.contentText.setText(latestMessageStr.subSequence(0, 15) + "...");
            } else {
                mHolder.contentText.setText(latestMessageStr);
            }
        }
        // 转接/邀请状态
        int waitingPosition = guestUserInfoForItem.getWaitingPosition();
        // -1 and any value other than 0 or 1 hide the icon; 0 shows the switchto image and 1 the
        // inviteto image.
        switch (waitingPosition) {
            case -1:
                mHolder.switchIcon.setVisibility(View.GONE);
                break;
            case 0:
                mHolder.switchIcon.setVisibility(View.VISIBLE);
                mHolder.switchIcon.setImageResource(AppResources.DrawableRes.switchto);
                break;
            case 1:
                mHolder.switchIcon.setVisibility(View.VISIBLE);
                mHolder.switchIcon.setImageResource(AppResources.DrawableRes.inviteto);
                break;
            default: // 没有转接，没有被邀请
                mHolder.switchIcon.setVisibility(View.GONE);
                break;
        }
        return view;
    }

    /**
     * Shows the transfer outcome in resultText. A null view or context does nothing, and -1 for
     * either code hides the text. Beyond that only queue positions 0, 2 and 3 are handled; any
     * other position leaves the text as it was.
     */
    public void applyTransferState(TextView resultText, int queuePosition, int transResult, TextCountDownTimer cntDownTimer) {
        if (resultText == null || context == null) {
            return;
        }
        if (queuePosition == -1 || transResult == -1) {
            resultText.setVisibility(View.GONE);
            return;
        }
        // In this branch transResult 2 and 3 cancel any running countdown and show the refuse or
        // timeout tip in its own colour, 0 and 1 cancel it and clear and hide the text, and 4
        // hands the view to the timer.
        if (queuePosition == 0 || queuePosition == 3 || queuePosition == 2) {
            if (transResult == 2) {
                if (cntDownTimer != null) {
                    cntDownTimer.cancel();
                    cntDownTimer = null;
                }
                resultText.setVisibility(View.VISIBLE);
                String tipRefuse = context.getResources().getString(AppResources.StringRes.xn_transfer_refuse_tip);
                resultText.setTextColor(context.getResources().getColor(AppResources.ColorRes.xn_transfer_refuse_color));
                resultText.setText(tipRefuse);
            }
            if (transResult == 3) {
                if (cntDownTimer != null) {
                    cntDownTimer.cancel();
                    cntDownTimer = null;
                }
                resultText.setVisibility(View.VISIBLE);
                String tipTimeout = context.getResources().getString(AppResources.StringRes.xn_transfer_timeout_tip);
                resultText.setTextColor(context.getResources().getColor(AppResources.ColorRes.xn_transfer_timeout_color));
                resultText.setText(tipTimeout);
            }
            if (transResult == 0 || transResult == 1) {
                if (cntDownTimer != null) {
                    cntDownTimer.cancel();
                    cntDownTimer = null;
                }
                resultText.setText("");
                resultText.setVisibility(View.GONE);
            }
            // The timer is given the view, the countdown colour, "[" plus the tip as prefix and
            // "s]" as suffix; with no timer, transResult 4 changes nothing.
            if (transResult == 4) {
                if (cntDownTimer != null) {
                    resultText.setVisibility(View.VISIBLE);
                    String tipCntDown = context.getResources().getString(AppResources.StringRes.xncustomerui_transfering_tip);
                    int color = context.getResources().getColor(AppResources.ColorRes.xn_transfer_countdown_color);
                    cntDownTimer.configure(resultText, color, "[" + tipCntDown, "s]");
                }
            }
        }
    }

    /**
     * 根据状态来设置头像
     *
     * @param status    状态号
     * @param state     在线类型
     * @param avatar    头像位图
     * @param imageView 头像ImageView
     * @param position  当前条目位置
     */
    public void setAvatar(int status, int state, Bitmap avatar, ImageView imageView, int position) {
        // Status 1 or state 1 shows the bitmap unchanged; otherwise a grey copy is taken from
        // grayCache by position or drawn fresh, which requires a non-null avatar because its size
        // is read.
        if ((status == 1) || (state == 1)) {
            imageView.setImageBitmap(avatar);
        } else {
            Bitmap grayBitmap = grayCache.get(position);
            if (grayBitmap == null) {
                int w = avatar.getWidth();
                int h = avatar.getHeight();
                // The grey copy has the avatar's width and height and is drawn at the origin
                // through a colour filter whose saturation is set to 0.
                grayBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
                Canvas c = new Canvas(grayBitmap);
                Paint paint = new Paint();
                ColorMatrix cm = new ColorMatrix();
                cm.set(new float[]{1, 0, 0, 0, 0,
                        0, 1, 0, 0, 0,
                        0, 0, 1, 0, 0,
                        0, 0, 0, 0.5f, 0});
                cm.setSaturation(0);// (参数值为0-1；为零时候是黑白的，为1时候显示彩色的（原图片）)
                ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
                paint.setColorFilter(f);
                c.drawBitmap(avatar, 0, 0, paint);
            }
            imageView.setImageBitmap(grayBitmap);
        }
    }

    /**
     * @Method: setLimitedText
     * @Description:
     * 名称和消息显示
     * 功 能:用户名称和消息最多显示15个字
     * @param nameText
     * @param city
     * @param name
     */
    private void setLimitedText(TextView nameText, String city, String name) {
        // Any exception, for example from a null name, is caught and ignored, and the TextView
        // keeps its previous text.
        try {
            // Concatenating a null city gives "(null)", so the first two branches treat an empty
            // and a null city alike and show only the name, cut to 15 characters plus "..." when
            // longer.
            String str = "(" + city + ")";
            if ("()".equals(str)) {
                if (name.length() > 15) {
                    nameText.setText(name.substring(0, 15) + "...");
                } else {
                    nameText.setText(name);
                }
            } else if ("(null)".equals(str)) {
                if (name.length() > 15) {
                    nameText.setText(name.substring(0, 15) + "...");
                } else {
                    nameText.setText(name);
                }
            } else {
                // With a real city the prefix is kept whole and only the name is cut: city
                // "Beijing" with a 20-character name shows "(Beijing)" plus its first 15
                // characters and "...".
                String cityName = str + name;
                if (name.length() > 15) {
                    nameText.setText(str + name.substring(0, 15) + "...");
                } else {
                    nameText.setText(cityName);
                }
            }
        } catch (Exception e) {
        }

    }

    //格式化时间
    private void setTimeText(TextView timeText, String recentTime, String queueStartTime) {
        // Any value other than "0" is parsed as a timestamp and formatted by TimeFormatter; on a
        // ParseException the stack trace is printed and the text is left unchanged.
        if (!("0".equals(recentTime))) {
            try {
                timeText.setText(TimeFormatter.getInstance().formatMessageTime(TimeFormatter.getInstance().parseTimestamp(recentTime)));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if (!(("").equals(queueStartTime)) & (queueStartTime != null)) {
            // Reached only when recentTime is "0": a non-empty queueStartTime is shown as is,
            // without formatting.
            timeText.setText(queueStartTime);
        } else {
            // Falls back to the xn_notime string.
            timeText.setText(context.getResources().getString(AppResources.StringRes.xn_notime));
        }
    }
}
