/*
 * Shows an incoming-message notice over the lock screen, with text and time taken from the
 * launching intent, and wakes the screen if it is off. onCreate and onNewIntent both take a wake
 * lock through acquireScreenWake and refill the two text views from getIntent(). acquireScreenWake
 * posts a delayed task that sends releaseWhat to handler, which releases the lock about 10 seconds
 * later. A tap shows a hint toast, and a second tap within one second opens ConsultationActivity;
 * leaving via home or back finishes the screen.
 */
package cn.xiaoneng.t2dui.activity;

import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.t2dui.util.AppHelper;

/**
 * 屏幕接待提示界面
 * 功能：离屏中接受消息
 */
public class ScreenNotificationActivity extends BaseActivity {

    /**
     * Message code that handler treats as the signal to release the wake lock.
     */
    private final int releaseWhat = 10;

    private int screenHeight = 0;
    /**
     * Time of the last tap that showed a toast; starting at 0 means the first tap always shows a
     * toast.
     */
    private long lastClickTime = 0;

    private RelativeLayout rootLayout = null;
    private TextView contentText = null;
    private TextView timeText = null;
    private PowerManager.WakeLock wl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_screennotification);

        // Lets the window show above the keyguard and dismisses a keyguard that has no security.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        Logger.log("ScreenNotificationActivity # onCreate in");

        acquireScreenWake(getApplicationContext());

        //获取屏幕高度
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenHeight = dm.heightPixels;

        rootLayout = (RelativeLayout) findViewById(AppResources.id.screen_notification_layout);
        rootLayout.setX(0);
        // Places the notice 30% of the way down the screen; on a 1920-pixel-tall display it starts
        // at y = 576.
        rootLayout.setY((int)(screenHeight * 0.3));

        contentText = (TextView)findViewById(AppResources.id.notification_content);
        timeText = (TextView) findViewById(AppResources.id.notification_time);

        releaseResources();

        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap more than 1000 ms after the last toast shows a hint and records the time.
                // A tap inside that window counts as a double tap and opens the consultation
                // screen. Which hint is shown depends on isDeviceLocked.
                if (System.currentTimeMillis() - lastClickTime > 1000) {
                    String noLoginTip = getResources().getString(AppResources.string.screen_notification_default);

                    if (!isDeviceLocked(getApplicationContext())) {
                        Toast.makeText(getApplicationContext(), noLoginTip, Toast.LENGTH_SHORT).show();

                    } else {
                        noLoginTip = getResources().getString(AppResources.string.screen_notification_unlock);
                        Toast.makeText(getApplicationContext(), noLoginTip, Toast.LENGTH_SHORT).show();
                    }

                    lastClickTime = System.currentTimeMillis();
                } else {
                    Intent intent = new Intent(ScreenNotificationActivity.this, ConsultationActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Logger.log("ScreenNotificationActivity # onNewIntent in");

        // 重新设置最新的intent为最新Intent
        setIntent(intent);

        // Called again so a new notice also wakes the screen, and releaseResources reads the
        // extras of the intent just set.
        acquireScreenWake(getApplicationContext());
        releaseResources();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        // Any move away, such as pressing home, closes the notice instead of leaving it in the
        // background.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private void acquireScreenWake(Context context) {
        boolean isScreenOn = AppHelper.isScreenOn(context);

        Logger.log("ScreenNotificationActivity # ctrlScreenStatus # isScreenOn: " + isScreenOn);

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A lock is taken only while the screen is off; ACQUIRE_CAUSES_WAKEUP turns the screen on
        // at acquire. Each such call posts its own release 10 000 ms later, routed through
        // handler.
        if (!isScreenOn) {
            //获取唤屏锁
            wl = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");

            // 点亮屏幕
            wl.acquire();

            final Handler releaseHandler = new Handler();
            releaseHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Message msg = Message.obtain();
                    msg.what = releaseWhat;
                    handler.sendMessage(msg);
                }
            }, 10 * 1000);
        }
    }

    private Handler handler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);

            Logger.log("ScreenNotificationActivity # handler in; what: " + msg.what);

            // Only releaseWhat has an effect; any other code is just logged.
            switch (msg.what) {
                case releaseWhat:
                    // 释放电源锁
                    wl.release();
                    break;
                default:
                    break;
            }
        }
    };

    private void releaseResources() {
        // Fills the content and time views from the current intent's extras; a missing extra
        // passes null to setText.
        Intent data = this.getIntent();

        if (data != null) {
            String content = data.getStringExtra("content");
            String time = data.getStringExtra("time");

            contentText.setText(content);
            timeText.setText(time);
        }
    }

    /**
     * 判定设备是否被锁: 加入锁屏未密码锁屏模式设置判断
     * @param context
     * @return                  true,设备已被锁; false,反之
     */
    private boolean isDeviceLocked(Context context) {
        return isPatternLockEnabled(context) || isKeyguardSecure2(context);
    }

    private boolean isPatternLockEnabled(Context context) {
        ContentResolver cr = context.getContentResolver();
        try {
            // The pattern setting is read only below Android M; from M on this returns false and
            // the result rests on isKeyguardSecure2. A missing setting or a failed read is logged
            // and counts as not locked.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return Settings.Secure.getInt(cr, Settings.Secure.LOCK_PATTERN_ENABLED) == 1;
            } else {
                return false;
            }
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
            return false;
        }
    }

    private boolean isKeyguardSecure2(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        // True when the keyguard is protected by a PIN, pattern, password or SIM lock.
        return km.isKeyguardSecure();
    }
}
