/*
 * Loads the seller logout page in a MyWebView and, once that is done, sends the user to
 * LoginActivity and finishes. The hand-off happens when the page fails to load, when it navigates
 * to a URL containing op=login, or when the back key is pressed. Pull-to-refresh is disabled, and
 * the start, success, title and file-chooser callbacks do nothing.
 */
package com.calderio.bdyc.ui;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.calderio.bdyc.R;
import com.calderio.bdyc.common.BaseActivity;
import com.calderio.bdyc.widget.MyWebView;

public class LogoutActivity extends BaseActivity implements MyWebView.OnWebViewLoadListener {
    private MyWebView webView;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout container;

    @Override
    protected void initView() {
        webView = findViewById(R.id.my_webview);
        refreshLayout = findViewById(R.id.tbs_swipe);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        // With swipe disabled, the page loads only through refreshData or retryDelayed.
        refreshLayout.setEnabled(false);
        container = findViewById(R.id.cyht_webview_container);
    }

    @Override
    protected void initData() {
        webView.setOnWebViewLoadListener(this);
        hideBack();
        setTitle(R.string.logout);
    }

    @Override
    protected void refreshData() {
        webView.loadPage("https://s.mall.example/mobile/index.php?act=seller_center&op=logout");
    }

    @Override
    protected void retryDelayed() {
        refreshData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.release();
            webView = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed by returning true, so the default handling never runs and back
        // always leads to login.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToLogin();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWebLoadStart(String url) {
    }

    @Override
    public void onWebLoadFail(String url) {
        backToLogin();
    }

    @Override
    public void onWebLoadSuccess(String url) {
    }

    @Override
    public void onWebReceivedTitle(String title) {
    }

    @Override
    public void onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
    }

    @Override
    public void shouldOverrideUrlLoading(WebView view, String url) {
        // Only URLs containing op=login are handled here, which detects the redirect that follows
        // a finished logout.
        if (url.contains("op=login")) {
            backToLogin();
        }
    }

    private void backToLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        // finish() removes this activity from the back stack, so pressing back in LoginActivity
        // does not return to the logout page.
        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_webview;
    }
}
