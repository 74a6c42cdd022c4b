/*
 * Signs a user in: it prefills the last used login name, checks that both fields are filled, posts
 * a signed login request, and on success stores the returned account fields in preferences.
 * onClick sets the username and password fields before calling doLogin, and doLogin and its
 * success callback read them afterwards. After saving, the screen either hands the referring URL
 * back to its caller or opens the main screen, then closes. The back key exits the app instead of
 * leaving this screen.
 */
package com.calderio.bdyc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.calderio.bdyc.BaseApplication;
import com.calderio.bdyc.R;
import com.calderio.bdyc.callback.CommonCallback;
import com.calderio.bdyc.common.BaseActivity;
import com.calderio.bdyc.common.PrefHelper;
import com.calderio.bdyc.model.LoginModel;
import com.calderio.bdyc.util.Md5Utils;
import com.calderio.bdyc.util.NetworkUtil;
import com.calderio.bdyc.util.ToastUtils;
import com.calderio.bdyc.widget.XEditText;
import com.lzy.okgo.OkGo;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private XEditText usernameInput;
    private XEditText passwordInput;
    private Button submitButton;
    private TextView forgetButton;
    private String username;
    private String password;
    /**
     * Set only from the launching intent's extras. A non-empty value makes a successful login
     * return a result instead of opening the main screen.
     */
    private String refererUrl;
    /**
     * Reused across attempts and cleared before each request.
     */
    private Map<String, String> params = new HashMap<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void handleIntentExtras(Bundle extras) {
        // The key keeps its trailing "=" and is the same key used when returning the result in
        // saveData.
        refererUrl = extras.getString("refererurl=");
    }

    @Override
    protected void initView() {
        usernameInput = findViewById(R.id.login_username);
        passwordInput = findViewById(R.id.login_password);
        submitButton = findViewById(R.id.login_submit);
        forgetButton = findViewById(R.id.login_forget);
        setTitle(R.string.login);
        hideBack();
        // Prefills the name saved by the last successful login, or an empty string on first use.
        username = PrefHelper.get(this, "loginname", "");
        usernameInput.setText(username);
    }

    @Override
    protected void initData() {
        submitButton.setOnClickListener(this);
        forgetButton.setOnClickListener(this);
        setRightIcon(getString(R.string.seller_entry), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebPage("https://s.shop.example/mobile/index.php?act=sellerwap_join&op=join"); // 与白名单(AppConfig)同一主机
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.login_submit) {
            // Fields are checked in order, username first, and each empty value shows its hint and
            // stops before any request.
            username = usernameInput.getText().toString();
            if (TextUtils.isEmpty(username)) {
                ToastUtils.showResource(R.string.hint_input_username);
                return;
            }
            password = passwordInput.getText().toString();
            if (TextUtils.isEmpty(password)) {
                ToastUtils.showResource(R.string.hint_input_password);
                return;
            }
            doLogin();
        } else if (view.getId() == R.id.login_forget) {
            openWebPage("https://s.shop.example/wap/tmpl/member/find_password.html"); // 与白名单(AppConfig)同一主机
        }
    }

    private void openWebPage(String url) {
        Intent intent = new Intent(this, FormWebActivity.class);
        intent.putExtra("webview_url", url);
        startActivity(intent);
    }

    private void doLogin() {
        // With no network this returns before the loader is shown, so nothing needs dismissing.
        if (NetworkUtil.isNetworkUnavailable(this)) {
            return;
        }
        loader.show();
        // Clearing keeps keys from a previous attempt out of this request.
        params.clear();
        params.put("username", username);
        params.put("password", password);
        // The signature is derived from the same username and password sent alongside it.
        params.put("sign", Md5Utils.signParams(username, password));
        // Sends this device's push registration ID so the server can address pushes to it.
        params.put("channelid", JPushInterface.getRegistrationID(this));
        params.put("typevalue", "android");
        // Tagging with the activity ties the request to this screen.
        OkGo.<LoginModel>post("https://s.mall.example/mobile/index.php?act=seller_api&op=login").tag(this)
                .params(params)
                .execute(new CommonCallback<LoginModel>() {
                    @Override
                    public void onSuccess(LoginModel model) {
                        // Account data is saved first, and the stored password is then reused to
                        // sign in to the customer service SDK.
                        saveData(model);
                        ((BaseApplication) getApplication()).loginXiaonengCustomerSDK(password);
                    }

                    @Override
                    public void onError(int code, String msg) {
                        handleError(code, msg);
                    }
                });
    }

    public void saveData(LoginModel dataBean) {
        loader.dismiss();
        // "loginname" holds what the user typed, while "username" below holds the nickname
        // returned by the server.
        PrefHelper.put(this, "loginname", username); // 用户名
        PrefHelper.put(this, "userid", dataBean.getUserid());// 用户ID
        PrefHelper.put(this, "username", dataBean.getUsername()); // 昵称
        PrefHelper.put(this, "touxiang", dataBean.getTouxiang()); // 头像
        PrefHelper.put(this, "sessionid", dataBean.getSessionid());// sessionId
        PrefHelper.put(this, "tel", dataBean.getTel());// 手机号
        // Stored as epoch milliseconds in string form.
        PrefHelper.put(this, "save_time", String.valueOf(System.currentTimeMillis()));// 登录时间
        // Reads a nested object, so a response without store_robot would fail here.
        PrefHelper.put(this, "siteid", dataBean.getStore_robot().getSite_id());// 会员站点ID
        PrefHelper.put(this, "shopid", dataBean.getShopid());// 对应的店铺ID
        // For example, a caller that passed a page URL gets it back with RESULT_OK, while a plain
        // launch goes to MainActivity.
        if (!TextUtils.isEmpty(refererUrl)) {
            Intent intent = new Intent();
            intent.putExtra("refererurl=", refererUrl);
            setResult(RESULT_OK, intent);
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed here, so the user cannot leave the login screen for an earlier one.
            exitApp();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
