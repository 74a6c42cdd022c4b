package com.calderio.bdyc.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.calderio.bdyc.R;
import com.calderio.bdyc.common.BaseActivity;
import com.calderio.bdyc.util.UrlUtils;
import com.calderio.bdyc.widget.MyWebView;

/**
 * 普通网页：链接在当前页面打开（电话链接除外），标题取网页标题
 */
public class WebActivity extends BaseActivity implements MyWebView.OnWebViewLoadListener {
    private MyWebView webView;
    private SwipeRefreshLayout refreshLayout;
    private String url;

    @Override
    protected void handleIntentExtras(Bundle bundle) {
        url = bundle.getString("webview_url");
    }

    @Override
    protected void initView() {
        webView = findViewById(R.id.my_webview);
        refreshLayout = findViewById(R.id.tbs_swipe);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });
    }

    @Override
    protected void initData() {
        webView.setOnWebViewLoadListener(this);
    }

    @Override
    protected void refreshData() {
        if (!TextUtils.isEmpty(url)) {
            webView.loadPage(url);
        }
    }

    @Override
    protected void retryDelayed() {
        webView.reload();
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
    public void onWebLoadStart(String url) {
        loader.show();
    }

    @Override
    public void onWebLoadFail(String url) {
        showErrorView();
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        loader.dismiss();
    }

    @Override
    public void onWebLoadSuccess(String url) {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        loader.dismiss();
    }

    @Override
    public void onWebReceivedTitle(String title) {
        setTitle(title);
    }

    @Override
    public void onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // 普通网页不支持选择文件
        filePathCallback.onReceiveValue(null);
    }

    @Override
    public void shouldOverrideUrlLoading(WebView view, String url) {
        if (url.contains("tel:")) {
            // 拨打电话
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
        } else {
            view.loadUrl(UrlUtils.appendSessionId(url));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_webview;
    }
}
