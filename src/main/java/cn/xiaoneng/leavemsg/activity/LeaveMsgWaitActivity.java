/*
 * Shows one pending leave message passed in through the intent and lets the agent answer it by
 * SMS, by email or with no handling, then submit. onCreate reads the message, looks up the views,
 * fills them and picks the starting reply option from which contact details exist. While the
 * activity is resumed, a Timer checks the network type every three seconds on a background thread
 * and posts the result to a Handler, which sets the networkAvailable flag and shows or hides the
 * status bar. Submit checks that flag, hands the message and replyType to
 * LeaveMsgManager.sendReply and closes the screen.
 */
package cn.xiaoneng.leavemsg.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.xiaoneng.AppResources.ColorRes;
import cn.xiaoneng.AppResources.DrawableRes;
import cn.xiaoneng.AppResources.IdRes;
import cn.xiaoneng.AppResources.LayoutRes;
import cn.xiaoneng.AppResources.StringRes;
import cn.xiaoneng.c.util.AppConfig;
import cn.xiaoneng.leavemsg.LeaveMsgInfo;
import cn.xiaoneng.leavemsg.data.LeaveMsgManager;
import cn.xiaoneng.t2dui.activity.BaseActivity;
import cn.xiaoneng.t2dui.util.TimeFormatter;
import cn.xiaoneng.tchatui.activity.XNExplorerActivity;

import java.util.Timer;
import java.util.TimerTask;

public class LeaveMsgWaitActivity extends BaseActivity {

    //当前咨询客服账号显示控件
    private TextView targetKfNameView = null;
    //留言来源网页地址控件
    private TextView webpageUrlView = null;

    private RelativeLayout finishLayout;

    private FrameLayout networkStatusLayout = null;

    private TextView customerNameView, contentView, createTimeView;

    private TextView customerPhoneView, customerMailView;

    private TextView msgReplyView, emailReplyView, noHandleView;

    /**
     * The values mean 0 for SMS, 1 for email and 2 for no handling, the same as the index of
     * updateReplyButtons. This value is sent with the reply. It stays 0 when both phone and mail
     * are present, because initReplyState then picks no button.
     */
    private int replyType = 0;

    private EditText dealContentEdit;
    private Button submitButton;

    private LeaveMsgInfo leaveMsgInfo;

    private Timer timer = null;
    private TimerTask timerTask = null;
    /**
     * Starts false when the activity is created, so a submit made before the first poll, one
     * second after onResume, is refused with the no-network toast.
     */
    private boolean networkAvailable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.xn_activity_leave_detail_info_wait);
        // The order matters: the intent extra is read first, then the views are looked up and
        // given listeners, showLeaveInfo fills them, and initReplyState reads back the phone and
        // mail text that showLeaveInfo set.
        releaseResources();
        //初始化控件对象
        initViews();
        //显示留言内容
        showLeaveInfo();
        //初始化操作栏
        initReplyState();

        webpageUrlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the shown URL in XNExplorerActivity under the "urlintextmsg" extra; blank
                // text does nothing.
                String url = webpageUrlView.getText().toString();
                if (url == null || url.trim().isEmpty()) {
                    return;
                }

                Intent targetIntent = new Intent(v.getContext(),
                        XNExplorerActivity.class);
                targetIntent.putExtra("urlintextmsg", url);
                v.getContext().startActivity(targetIntent);
            }
        });
    }

    /**
     * <p> onResume(). </p>
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Network type 0 counts as no network and posts what=1 with the no_network text;
                // any other type posts what=2. The task runs on the Timer's own thread, so it only
                // sends messages and never touches views.
                if (AppConfig.getNetworkType(getApplicationContext()) == 0) {
                    String content = getApplicationContext().getResources()
                            .getString(StringRes.no_network);
                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.obj = content;
                    handler.sendMessage(msg);
                } else {
                    handler.sendEmptyMessage(2);
                }
            }
        };
        // The first check runs 1000 ms after resume and then every 3000 ms. A new Timer is built
        // on each resume because a cancelled Timer cannot schedule again.
        timer.schedule(timerTask, 1000, 3000);
    }

    /**
     * <p> onPause(). </p>
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (timer != null) {
            // Stops polling while the activity is paused; a check that is already running may
            // still post one last message.
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask = null;
        }
    }

    /**
     * 读取传入的留言信息
     */
    private void releaseResources() {
        // Holds null when the intent has no such extra, and showLeaveInfo then leaves the views as
        // laid out.
        this.leaveMsgInfo = (LeaveMsgInfo) getIntent().getSerializableExtra("leavemsginfo");
    }

    /**
     * 初始化控件对象
     */
    private void initViews() {
        finishLayout = (RelativeLayout) findViewById(IdRes.rl_finish_wait);

        customerNameView = (TextView) findViewById(IdRes.r_customername);
        contentView = (TextView) findViewById(IdRes.r_content);
        createTimeView = (TextView) findViewById(IdRes.r_createtime);

        customerPhoneView = (TextView) findViewById(IdRes.r_customerphone);
        customerMailView = (TextView) findViewById(IdRes.r_customermail);

        targetKfNameView = (TextView) findViewById(IdRes.target_kf_name);
        webpageUrlView = (TextView) findViewById(IdRes.leave_webpage_url);

        /*
         * 操作栏控件
         */
        msgReplyView = (TextView) findViewById(IdRes.msg_reply);
        emailReplyView = (TextView) findViewById(IdRes.email_reply);
        noHandleView = (TextView) findViewById(IdRes.no_handle);

        dealContentEdit = (EditText) findViewById(IdRes.et_dealcontent);

        submitButton = (Button) findViewById(IdRes.leave_submit);

        networkStatusLayout = (FrameLayout) findViewById(IdRes.network_status_layout);

        // Every view the listeners use is looked up above, so this call has to come last.
        setListeners();
    }

    private void setListeners() {
        finishLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        /**
         * 点击"短信"，操作栏更新
         */
        msgReplyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateReplyButtons(0);
            }
        });

        /**
         * 点击"邮箱"，操作栏更新
         */
        emailReplyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateReplyButtons(1);
            }
        });

        /**
         * 点击"暂不处理"，操作栏更新
         */
        noHandleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateReplyButtons(2);
            }
        });

        /**
         * 点击"提交"按钮，把处理信息发送到服务器
         */
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 判断网络状态
                if (!networkAvailable) {
                    // Refused while the last poll reported no network, and also before the first
                    // poll has run.
                    String content = getApplicationContext().getResources().getString(StringRes.no_network);
                    Toast.makeText(LeaveMsgWaitActivity.this, content, Toast.LENGTH_SHORT).show();
                    return;
                }
                // 获取处理信息
                String dealInfo = dealContentEdit.getText().toString().trim();
                // 重新给留言对象赋值
                leaveMsgInfo.setDealContent(dealInfo);

                // 发送到服务器
                LeaveMsgManager.sendReply(LeaveMsgWaitActivity.this, leaveMsgInfo, replyType);

                // The trimmed text is sent even when empty, together with the current replyType,
                // and the screen closes right away without waiting for any result.
                finish();
            }
        });
    }

    /**
     * 更新底部item选中效果
     * @param index
     */
    private void updateReplyButtons(int index) {
        // The chosen index is stored first, then all three buttons are restyled. The chosen one
        // gets the valution background and white text; the others get valution2. An unchosen SMS
        // or email button is greyed and made unclickable when its phone or mail text is empty, and
        // is black and clickable otherwise. The no-handling button's clickable state is never
        // changed here. For example, index 2 with a phone but no mail gives a black, clickable SMS
        // button and a grey, unclickable email button.
        replyType = index;
        String phoneContent = customerPhoneView.getText().toString().trim();
        String mailContent = customerMailView.getText().toString().trim();

        if(index == 0){
            msgReplyView.setBackgroundResource(DrawableRes.valution);
            msgReplyView.setTextColor(this.getResources().getColor(ColorRes.xn_white));
        } else {
            msgReplyView.setBackgroundResource(DrawableRes.valution2);
            if(phoneContent.isEmpty()){
                msgReplyView.setTextColor(this.getResources().getColor(ColorRes.xn_edge));
                msgReplyView.setClickable(false);
            }else{
                msgReplyView.setTextColor(this.getResources().getColor(ColorRes.xn_black));
                msgReplyView.setClickable(true);
            }
        }

        if(index == 1){
            emailReplyView.setBackgroundResource(DrawableRes.valution);
            emailReplyView.setTextColor(this.getResources().getColor(ColorRes.xn_white));
        } else {
            emailReplyView.setBackgroundResource(DrawableRes.valution2);
            if(mailContent.isEmpty()){
                emailReplyView.setTextColor(this.getResources().getColor(ColorRes.xn_edge));
                emailReplyView.setClickable(false);
            }else{
                emailReplyView.setTextColor(this.getResources().getColor(ColorRes.xn_black));
                emailReplyView.setClickable(true);
            }
        }

        if(index == 2){
            noHandleView.setBackgroundResource(DrawableRes.valution);
            noHandleView.setTextColor(this.getResources().getColor(ColorRes.xn_white));
        }else{
            noHandleView.setBackgroundResource(DrawableRes.valution2);
            noHandleView.setTextColor(this.getResources().getColor(ColorRes.xn_black));
        }
    }

    /**
     * 显示客户留言内容
     */
    private void showLeaveInfo() {
        if (this.leaveMsgInfo == null) {
            return;
        }

        String targetAccount = this.leaveMsgInfo.getTargetKf();
        // The target account passes through AppConfig.getKFId, and that result is what the agent
        // name view shows.
        String account = AppConfig.getKFId(targetAccount);
        this.targetKfNameView.setText(account);

        String webageUrl = this.leaveMsgInfo.getPageUrl();
        if (webageUrl != null && !webageUrl.trim().isEmpty()) {
            // A non-blank URL is coloured blue across its whole length; a blank or null URL is set
            // as it is.
            SpannableStringBuilder contentStyle = new SpannableStringBuilder(webageUrl);
            contentStyle.setSpan(new ForegroundColorSpan(Color.BLUE), 0, webageUrl.length(),
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            this.webpageUrlView.setText(contentStyle);
        } else {
            this.webpageUrlView.setText(webageUrl);
        }

        customerNameView.setText(leaveMsgInfo.getCustomerName());
        contentView.setText(leaveMsgInfo.getContent());

		// TimeFormatter first pads the create time and then formats the padded value for display.
		String format_time = TimeFormatter.getInstance().padTimestamp(leaveMsgInfo.getCreateTime());
		format_time = TimeFormatter.getInstance().formatDateTime(format_time);
        createTimeView.setText(format_time);

        customerPhoneView.setText(leaveMsgInfo.getCustomerPhone());
        customerMailView.setText(leaveMsgInfo.getCustomerMail());
    }

    /**
     * 初始化操作栏
     */
    private void initReplyState() {
        try {
            // Exactly one branch below matches when at least one of phone and mail is missing.
            // When both are present, none runs, so the default SMS choice stays with the layout's
            // own styling.
            String phoneContent = this.customerPhoneView.getText().toString().trim();
            String mailContent = this.customerMailView.getText().toString().trim();

            if (!phoneContent.isEmpty() && mailContent.isEmpty()) { // 只显示手机
                updateReplyButtons(0);
                this.emailReplyView.setTextColor(this.getResources().getColor(ColorRes.xn_edge));
                this.emailReplyView.setClickable(false);
            }

            if (phoneContent.isEmpty() && !mailContent.isEmpty()) { // 只显示邮箱
                updateReplyButtons(1);
                this.msgReplyView.setTextColor(this.getResources().getColor(ColorRes.xn_edge));
                this.msgReplyView.setClickable(false);
            }

            if (phoneContent.isEmpty() && mailContent.isEmpty()) { //手机号和邮箱都不显示
                updateReplyButtons(2);
                this.msgReplyView.setTextColor(this.getResources().getColor(ColorRes.xn_edge));
                this.msgReplyView.setClickable(false);
                this.emailReplyView.setTextColor(this.getResources().getColor(ColorRes.xn_edge));
                this.emailReplyView.setClickable(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 1: 网络不可用，显示网络状态提示；2: 网络可用，隐藏提示
    private Handler handler = new Handler() {
        // The no-argument Handler is bound to the looper of the thread that built the activity, so
        // messages from the Timer thread are handled where views may be changed.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The flag is updated before the null check, so submit still follows the
                    // network state even when the status layout is missing.
                    networkAvailable = false;
                    if (networkStatusLayout == null) {
                        return;
                    }
                    String content = (String) msg.obj;
                    networkStatusLayout.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    networkAvailable = true;
                    if (networkStatusLayout == null) {
                        return;
                    }
                    networkStatusLayout.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };
}
