/*
 * Shows the details of a processed leave message passed in the intent extra "leavemsginfo": target
 * agent, source page URL, customer name, phone, mail, summary, handling content and creation time.
 * onCreate reads the extra, finds the views, fills them, then makes the URL view open the address
 * in XNExplorerActivity; tapping the back layout finishes the activity.
 */
package cn.xiaoneng.leavemsg.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.xiaoneng.AppResources.IdRes;
import cn.xiaoneng.AppResources.LayoutRes;
import cn.xiaoneng.c.util.AppConfig;
import cn.xiaoneng.leavemsg.LeaveMsgInfo;
import cn.xiaoneng.t2dui.activity.BaseActivity;
import cn.xiaoneng.t2dui.util.TimeFormatter;
import cn.xiaoneng.tchatui.activity.XNExplorerActivity;

/**
 * 查看留言信息界面
 * 
 */
public class LeaveMsgOverActivity extends BaseActivity {

    private RelativeLayout finishLayout; // 返回按钮
    private TextView targetKfNameView = null; // 目标客服
    private TextView webpageUrlView = null; // 网页地址
    private TextView customerNameView; // 客户昵称
    private TextView contentView; // 留言摘要
    private TextView createTimeView; // 留言时间
    private TextView customerPhoneView; // 电话
    private TextView customerMailView; // 邮箱地址
    private TextView contentTextView; // 留言详细内容
    private LeaveMsgInfo leaveMsgInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.xn_activity_leave_detail_info_over);
        // Loads leaveMsgInfo from the intent; it must run before fillData, which leaves every view
        // unfilled when this is null.
        releaseResources();
        initViews();
        fillData();
        
        webpageUrlView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // Reads the URL back from the view, so when fillData left it unset or blank the
                // click does nothing.
                String data = LeaveMsgOverActivity.this.webpageUrlView.getText().toString();
                if(data==null || data.trim().isEmpty()){
                    return;
                }
                Intent intent = new Intent(arg0.getContext(), XNExplorerActivity.class);
                // The browser activity receives the address under the extra key "urlintextmsg".
                intent.putExtra("urlintextmsg", data);
                arg0.getContext().startActivity(intent);
            }
        });
    }

    private void releaseResources() {
        leaveMsgInfo = (LeaveMsgInfo) getIntent().getSerializableExtra("leavemsginfo");
    }

    private void initViews() {
        finishLayout = (RelativeLayout) findViewById(IdRes.rl_finish);
        customerNameView = (TextView) findViewById(IdRes.r_customername);
        contentView = (TextView) findViewById(IdRes.r_content);
        createTimeView = (TextView) findViewById(IdRes.r_createtime);
        customerPhoneView = (TextView) findViewById(IdRes.r_customerphone);
        customerMailView = (TextView) findViewById(IdRes.r_customermail);
        targetKfNameView = (TextView) findViewById(IdRes.target_kf_name);
        webpageUrlView = (TextView) findViewById(IdRes.leave_webpage_url);
        contentTextView = (TextView) findViewById(IdRes.tv_content);
        (contentTextView).setMovementMethod(new ScrollingMovementMethod());
        initListeners();
    }

    private void initListeners() {
        finishLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void fillData() {
        if (leaveMsgInfo == null)
            return;
        String targetKefu = leaveMsgInfo.getTargetKf();
        // The raw target agent value goes through AppConfig.getKFId before it is displayed.
        targetKefu = AppConfig.getKFId(targetKefu);
        targetKfNameView.setText(targetKefu);
        final String pageUrl = leaveMsgInfo.getPageUrl();
        // Null or blank URLs are set as they are, with no colour; any other URL gets a blue span
        // over its whole length to mark it as tappable.
        if (pageUrl == null || pageUrl.trim().isEmpty()) {
            webpageUrlView.setText(pageUrl);
        } else {
            SpannableStringBuilder ssb = new SpannableStringBuilder(pageUrl);
            ssb.setSpan(
                    new ForegroundColorSpan(Color.BLUE),
                    0,
                    pageUrl.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            webpageUrlView.setText(ssb);
        }
        customerNameView.setText(leaveMsgInfo.getCustomerName());
        contentView.setText(leaveMsgInfo.getContent());
        contentTextView.setText(leaveMsgInfo.getDealContent());
        // The creation time is passed through padTimestamp before formatDateTime renders it, the
        // same way the list adapter shows it.
        createTimeView.setText(TimeFormatter.getInstance().formatDateTime(
                TimeFormatter.getInstance().padTimestamp(leaveMsgInfo.getCreateTime())));
        customerPhoneView.setText(leaveMsgInfo.getCustomerPhone());
        customerMailView.setText(leaveMsgInfo.getCustomerMail());

    }
}
