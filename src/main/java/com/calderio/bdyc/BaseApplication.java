/*
 * Starts the HTTP client, the push library, the chat SDK's push channel and the chat SDK when the
 * process starts, and keeps the instance in a static field. Later, after the merchant's own login,
 * loginXiaonengCustomerSDK logs the chat SDK in with the site id and login name saved in
 * preferences and the password the caller passes in.
 */
package com.calderio.bdyc;

import android.app.Application;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.xiaoneng.t2dui.api.LoginCallback;
import cn.xiaoneng.t2dui.init.SdkHelper;
import cn.xiaoneng.xpush.PushManager;

import com.calderio.bdyc.common.PrefHelper;
import com.lzy.okgo.OkGo;

/**
 * 应用入口：初始化网络请求、推送和客服SDK；商家登录成功后登录客服SDK
 */
public class BaseApplication extends Application {

    private static final String TAG = "BaseApplication";

    /**
     * Set in onCreate, so getInstance returns null if it is called before the framework has
     * created the application.
     */
    private static BaseApplication instance;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // 网络请求
        OkGo.init(this);
        // 极光推送，注册id作为 channelid 发给商城
        JPushInterface.init(this);
        // 客服SDK的推送：选择通道并向厂商注册（客服登录成功后由SDK报告登录）
        PushManager.init(this);
        // 客服SDK
        SdkHelper.getInstance().init(this);
    }

    /**
     * 用登录时保存的站点id、登录名和登录时输入的密码登录客服SDK
     */
    public void loginXiaonengCustomerSDK(String password) {
        // Both values fall back to an empty string when the login never saved them, and the SDK
        // login is still attempted with them.
        String siteId = PrefHelper.get(this, "siteid", "");
        String userId = PrefHelper.get(this, "loginname", "");
        SdkHelper.getInstance().login(siteId, userId, password, new LoginCallback() {
            @Override
            public void onLoginResult(boolean success, String userId, String msg) {
                // The result is only logged: nothing is retried and the caller is not told.
                Log.i(TAG, "xiaoneng login: " + success + ", userId: " + userId + ", msg: " + msg);
            }
        });
    }

}
