/*
 * Hosts the leave-message screen: a three-page ViewPager holding all, pending and processed
 * message lists, each page tied to a clickable tab label. onCreate registers the activity as the
 * count listener of LeaveMsgManager and builds the pages, and onDestroy unregisters it; onResume
 * asks LeaveMsgManager to refresh once onCreate has finished. Counts come back through
 * onLeaveMsgCount, which rewrites the tab labels and forwards the numbers to the SDK listener. A
 * Timer started in a() polls the network type every three seconds and posts messages to a
 * main-thread Handler that shows or hides the no-network bar; onPause cancels that timer.
 */
package cn.xiaoneng.leavemsg.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.xiaoneng.AppResources.ColorRes;
import cn.xiaoneng.AppResources.DrawableRes;
import cn.xiaoneng.AppResources.IdRes;
import cn.xiaoneng.AppResources.LayoutRes;
import cn.xiaoneng.AppResources.StringRes;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.c.util.AppConfig;
import cn.xiaoneng.leavemsg.adapter.LeaveMsgPagerAdapter;
import cn.xiaoneng.leavemsg.data.LeaveMsgCountListener;
import cn.xiaoneng.leavemsg.data.LeaveMsgManager;
import cn.xiaoneng.t2dui.api.SdkListener;
import cn.xiaoneng.t2dui.init.GuestEventManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 处理留言的主页。
 *
 */
public class LeaveMsgHandleActivity extends FragmentActivity implements LeaveMsgCountListener {
    private WaitLeaveMsgFragment waitFragment;
    private OverLeaveMsgFragment overFragment;
    private AllLeaveMsgFragment allFragment;
    /**
     * Tab labels for pages 0, 1 and 2; onLeaveMsgCount appends the current count to each label's
     * text.
     */
    public TextView tv_all;           //全部留言
    public TextView tv_wait;          //待处理留言
    public TextView tv_over;          //已处理留言
    private PopupWindow popupWindow = null;
    private LinearLayout layout = null;
    private Button firstButton = null;
    private Button secondButton = null;
    private Button thirdButton = null;
    private TextView titleView = null;
    private ViewPager viewPager = null;
    private FragmentManager fragmentManager = null;
    private String text1 = null;
    private String text2 = null;
    private String text3 = null;
    private LeaveMsgPagerAdapter pagerAdapter = null;
    private ArrayList<Fragment> fragments = null;
    private FrameLayout networkStatusLayout = null;
    /**
     * Created in a() and cancelled and dropped in onPause, so each call of a() starts a fresh
     * timer.
     */
    private Timer timer = null;
    private TimerTask timerTask = null;
    public int MARK = 0;
    final int defaultLimit=80;
    /**
     * Set true at the end of onCreate, once the listener is registered and the views are built;
     * onResume checks it before refreshing.
     */
    boolean created=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.leavemsg);
        // Registers this activity to receive counts; onDestroy sets the listener back to null so
        // the manager stops calling a destroyed activity.
        LeaveMsgManager.setCountListener(this);
        initViews();
        created=true;
    }

    @Override
    protected void a() {
        super.a();
        timer = new Timer();
        timerTask = new TimerTask() {

            @Override
            public void run() {
                // A network type of 0 is treated as no connection.
                if (AppConfig.getNetworkType(getApplicationContext()) == 0) {
                    //提示没网络
                    String content = getApplicationContext().getResources().getString(StringRes.no_network);
                    // The task runs on the Timer's background thread, so view changes are handed
                    // to the handler as message 1 (show the bar) or 2 (hide it).
                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.obj = content;
                    handler.sendMessage(msg);
                } else {
                    //清除所有提示
                    handler.sendEmptyMessage(2);
                }
            }
        };
        // First check after 1000 ms, then one every 3000 ms until onPause cancels the timer.
        timer.schedule(timerTask, 1000,3000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resetState();
        if(timer!=null){
            // Stops any further runs of the task; the timer cannot be restarted, so a() creates a
            // new one.
            timer.cancel();
            timer = null;
        }
        if(timerTask!=null){
        	timerTask = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LeaveMsgManager.setCountListener(null);
        resetState();

    }

    /**
     * The fragment setup needs viewPager and initListeners needs the three tab views, so the
     * lookups must come first.
     */
    private void initViews() {
        tv_all = (TextView) findViewById(IdRes.all_leavemsg);
        tv_wait = (TextView) findViewById(IdRes.un_leavemsg);
        tv_over = (TextView) findViewById(IdRes.do_leavemsg);
        viewPager = (ViewPager) findViewById(IdRes.leave_msg_viewpager);
        networkStatusLayout = (FrameLayout) findViewById(IdRes.network_status_layout);
        initFragments();
        initListeners();
    }

    private void initFragments() {
        /**
         *  这里将 所有留言,待处理留言,已处理留言 做成fragment
         */
        fragmentManager = getSupportFragmentManager();
        fragments = new ArrayList<Fragment>();
        allFragment = new AllLeaveMsgFragment();
        waitFragment = new WaitLeaveMsgFragment();
        overFragment = new OverLeaveMsgFragment();
        fragments.add(allFragment);
        fragments.add(waitFragment);
        fragments.add(overFragment);
        // List order fixes the page indexes: 0 all, 1 pending, 2 processed, matching the flags
        // used by updateTabs and the tab click handlers.
        pagerAdapter = new LeaveMsgPagerAdapter(fragmentManager,fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(1);/**当前显示的是待处理留言*/
        // Called directly because the page-change listener is only attached on the next line, so
        // this first selection would not reach it.
        updateTabs(1);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // Keeps the tab highlighting in step with swipes.
                updateTabs(arg0);
            }
        });
    }

    private void initListeners() {
        tv_all.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Highlighting is also set directly here; when the page actually changes,
                // onPageSelected calls updateTabs again with the same index.
                viewPager.setCurrentItem(0);/**当前显示全部留言*/
                updateTabs(0);
            }
        });
        tv_wait.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                viewPager.setCurrentItem(1);/**当前显示待处理留言*/
                updateTabs(1);
            }
        });

        tv_over.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                viewPager.setCurrentItem(2);/**当前显示已处理留言*/
                updateTabs(2);
            }
        });
    }

    /**
     * Exactly one tab gets the pressed background and white text, the other two get the normal
     * background and black text; a flag outside 0 to 2 leaves all three unpressed.
     */
    private void updateTabs(int flag) {
        if(flag==0){
            tv_all.setBackgroundResource(DrawableRes.all_linfo_pressed);
            tv_all.setTextColor(getResources().getColor(ColorRes.xn_white));
        }else{
            tv_all.setBackgroundResource(DrawableRes.all_linfo);
            tv_all.setTextColor(getResources().getColor(ColorRes.xn_black));
        }
        if(flag==1){
            tv_wait.setBackgroundResource(DrawableRes.unhandle_pressed);
            tv_wait.setTextColor(getResources().getColor(ColorRes.xn_white));
        }else{
            tv_wait.setBackgroundResource(DrawableRes.unhandle);
            tv_wait.setTextColor(getResources().getColor(ColorRes.xn_black));
        }
        if(flag==2){
            tv_over.setBackgroundResource(DrawableRes.havedone_linfo_pressed);
            tv_over.setTextColor(getResources().getColor(ColorRes.xn_white));
        }else{
            tv_over.setBackgroundResource(DrawableRes.havedone_linfo);
            tv_over.setTextColor(getResources().getColor(ColorRes.xn_black));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(created) {
            Logger.info("刷新留言", "LeaveMsgHandleActivity,onResume");
            // Refetches message data each time the screen returns to the foreground; the new
            // counts arrive later through onLeaveMsgCount.
            LeaveMsgManager.refresh(this);
        }
    }

    /**
     * 根据网络状态显示或隐藏提示
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String content = null;
            // The handler is built with the looper of the thread that creates the activity, its
            // main thread, so visibility changes are allowed here.
            switch (msg.what) {
                case 1:// 网络
                    // Skips the message if the status layout was not found.
                    if(networkStatusLayout == null) return;
                    content = (String)msg.obj;
                    networkStatusLayout.setVisibility(View.VISIBLE);
                    break;
                case 2:// 网络
                    if(networkStatusLayout == null) return;
                    networkStatusLayout.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 获取留言信息的个数
     */
    @Override
    public void onLeaveMsgCount(int leaveMsgType, int count) {
        // leaveMsgType picks the label: 0 all, 1 pending, 2 processed; for example type 1 with
        // count 5 sets the pending label to its string followed by "(5)". Any other type changes
        // no label but is still forwarded.
        try {
            Logger.info("LeaveMsgHandleActivity # onLeaveMsgCount # leaveMsgType: " + leaveMsgType + "; count: " + count);
            Resources res = getResources();
            switch (leaveMsgType) {
                case 0: // Show all leave message count
                    tv_all.setText(res.getString(StringRes.all_leave_msg)+"("+count+")");
                    break;
                case 1: // Show unhandled leave message count
                    tv_wait.setText(res.getString(StringRes.pending_leave_msg)+"("+count+")");
                    break;
                case 2: // Show handled leave message count
            tv_over.setText(res.getString(StringRes.processed_leave_msg) + "(" + count + ")");
            break;
        default:
            break;
    }

    // The same type and count are passed to the SDK listener held by GuestEventManager, when one
    // is set.
    SdkListener sdkListener = GuestEventManager.getInstance().getListener();
    if (sdkListener != null) {
            sdkListener.onLeaveMessageCount(leaveMsgType, count);
        }
    }catch(Exception e){
        // Any exception raised while updating is printed here rather than thrown to the caller.
        e.printStackTrace();
    }
}


private void resetState() {

}
}
