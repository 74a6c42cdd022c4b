/*
 * Plain web page built on the form web page. It turns down file selection and loads links inside
 * the same WebView. Login redirects and phone links are left to the inherited handlers, and the
 * page title comes from the web page.
 */
package com.calderio.bdyc.ui;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.calderio.bdyc.util.UrlUtils;

/**
 * 普通网页：表单网页去掉白名单和选择文件，链接在当前页面打开（登录重定向和电话链接除外），标题取网页标题
 */
public class WebActivity extends FormWebActivity {

    /**
     * Passing null to the callback cancels the chooser request, so the WebView can still start
     * later ones.
     */
    @Override
    public void onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // 普通网页不支持选择文件
        filePathCallback.onReceiveValue(null);
    }

    @Override
    public void shouldOverrideUrlLoading(WebView view, String url) {
        // The login redirect is checked first and the phone link second. Any other address loads
        // here, with the session id added only for mall hosts.
        if (!handleLoginRedirect(url) && !handleTelLink(url)) {
            view.loadUrl(UrlUtils.appendSessionId(url));
        }
    }
}
