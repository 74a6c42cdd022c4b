/*
 * Shows one store's web page in an embedded MyWebView under a toolbar whose title comes from the
 * fragment arguments. initWidgets reads the store id from preferences and builds it into the page
 * URL. The first load and pull-to-refresh both use that URL, so initWidgets must run before
 * either. The fragment is the web view's load listener: it shows a loading dialog when a page
 * starts and dismisses it and stops the refresh spinner when the page ends. It also decides where
 * each tapped link goes.
 */
package com.calderio.bdyc.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calderio.bdyc.R;
import com.calderio.bdyc.common.BaseFragment;
import com.calderio.bdyc.common.PrefHelper;
import com.calderio.bdyc.util.UrlUtils;
import com.calderio.bdyc.widget.MyWebView;

/**
 * 店铺
 */

public class StoreFragment extends BaseFragment implements MyWebView.OnWebViewLoadListener {

    private SwipeRefreshLayout refreshLayout;
    private MyWebView webView;
    private TextView titleView;
    private LinearLayout webContainer;
    private String shopId;

    /**
     * The title is stored under the "title" key, which initWidgets reads back to fill the toolbar.
     */
    public static StoreFragment newInstance(String title) {
        StoreFragment storeFragment = new StoreFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        storeFragment.b(bundle);
        return storeFragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_store;
    }

    @Override
    protected void initWidgets() {
        // A missing preference gives an empty id, so the page URL then ends with "store_id=".
        shopId = PrefHelper.get(f(), "shopid", "");
        titleView = (TextView) contentView.findViewById(R.id.common_toolbar_title);
        titleView.setText(b().getString("title"));
        webView = (MyWebView) contentView.findViewById(R.id.my_webview);
        refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.tbs_swipe);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        webContainer = (LinearLayout) contentView.findViewById(R.id.cyht_webview_container);
    }

    @Override
    protected void initView() {
        webView.setOnWebViewLoadListener(this);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.b() {
            @Override
            public void b_() {
                webView.loadPage("https://s.store.example/wap/tmpl/store.html?store_id="+shopId);
            }
        });
    }

    @Override
    protected void loadData() {
        webView.loadPage("https://s.store.example/wap/tmpl/store.html?store_id="+shopId);
    }

    @Override
    public void t() {
        super.t();
        // The null check makes a second call do nothing, because the field is cleared at the end.
        // The container is emptied before destroy so the view is detached first.
        if (webView != null) {
            webView.clearCache(true);
            webView.clearHistory();
            webView.freeMemory();
            webContainer.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onWebLoadStart(String url) {
        loadingDialog.show();
    }

    @Override
    public void onWebLoadFail(String url) {
        showErrorView();
        if (refreshLayout.b()) {
            refreshLayout.setRefreshing(false);
        }
        loadingDialog.dismiss();
    }

    @Override
    public void onWebLoadSuccess(String url) {
        if (refreshLayout.b()) {
            refreshLayout.setRefreshing(false);
        }
        loadingDialog.dismiss();
    }

    @Override
    public void onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback, final WebChromeClient.FileChooserParams fileChooserParams) {

    }

    @Override
    public void onWebReceivedTitle(String title) {

    }

    /**
     * MyWebView returns true for every navigation, so this method decides each link. Any URL other
     * than the store page with an empty store_id opens a new screen, passing the URL as the
     * "webview_url" extra. It opens FormWebActivity when UrlUtils.hasSpecialKeyword matches and
     * WebActivity otherwise.
     */
    @Override
    public void shouldOverrideUrlLoading(WebView view, String url) {
        if (!url.equals("https://s.store.example/wap/tmpl/store.html?store_id=")) {
            Intent intent = null;
            if (UrlUtils.hasSpecialKeyword(url)) {
                intent = new Intent(f(), FormWebActivity.class);
            } else {
                intent = new Intent(f(), WebActivity.class);
            }
            intent.putExtra("webview_url", url);
            a(intent);
        } else {
            // Only the exact empty-id store URL stays in this view, and it is loaded again with
            // the session id appended.
            view.loadUrl(UrlUtils.appendSessionId(url));
        }
    }
}
