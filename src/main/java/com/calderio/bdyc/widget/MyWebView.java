/*
 * A WebView that configures itself once inflated from a layout and reports each page load to one
 * OnWebViewLoadListener. loadPage records the current URL, keeps the first one as the home URL and
 * loads it with a session id appended. The web client tracks the URL and marks the load failed
 * when offline or on an error. At page end it shows or hides the view and calls the success or
 * fail callback. Link taps are handed to the listener instead of being followed, canGoBack stops
 * backward navigation at the home URL, and an optional progress bar follows the load progress.
 */
package com.calderio.bdyc.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.calderio.bdyc.R;
import com.calderio.bdyc.util.NetworkUtil;
import com.calderio.bdyc.util.ToastUtils;
import com.calderio.bdyc.util.UrlUtils;

public class MyWebView extends WebView {

    private Context context;
    private String homeUrl;
    /**
     * Set true at each page start and false when offline or on a received error; onPageFinished
     * reads it to choose success or failure.
     */
    private boolean pageLoadOk = true;
    private String currentUrl;
    private OnWebViewLoadListener loadListener;
    private int progressValue = 0;
    private ProgressBar progressBar;

    public MyWebView(Context context) {
        super(context);
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnWebViewLoadListener(OnWebViewLoadListener listener) {
        loadListener = listener;
    }

    /**
     * Setup runs only here, so an instance created in code rather than inflated from XML gets no
     * web client, chrome client, storage or settings.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        context = getContext();
        setupWebViewClient();
        disableLongClick();
        setupWebStorage();
        setupSettings();
        // Uses cached resources whenever they are present, even expired ones, and goes to the
        // network only otherwise.
        getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

    @Override
    public boolean canGoBack() {
        // homeUrl must already be set by loadPage, because equals is called on it. On the home
        // URL, back navigation is reported as unavailable even when history exists.
        if (homeUrl.equals(currentUrl)) {
            return false;
        }
        return super.canGoBack();
    }

    @Override
    public void goBack() {
        if (canGoBack()) {
            super.goBack();
        }
    }

    public void setProgressbar(ProgressBar bar) {
        progressBar = bar;
    }

    @Override
    public String getUrl() {
        return super.getUrl();
    }

    private void setupWebViewClient() {
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The URL is recorded before the network check, so currentUrl names the page being
                // started even when the load is then stopped.
                currentUrl = url;
                pageLoadOk = true;
                setVisibility(View.VISIBLE);
                if (NetworkUtil.isNetworkConnected(context)) {
                    showProgressBar();
                } else {
                    // When offline, the load is stopped and flagged failed so that onPageFinished
                    // reports onWebLoadFail and hides the view. onWebLoadStart below still fires
                    // in both cases.
                    stopLoading();
                    ToastUtils.show(context.getString(R.string.unconnect));
                    hideProgressBar();
                    pageLoadOk = false;
                }
                if (loadListener != null) {
                    loadListener.onWebLoadStart(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideProgressBar();
                if (pageLoadOk) {
                    setVisibility(View.VISIBLE);
                    if (loadListener != null) {
                        loadListener.onWebLoadSuccess(url);
                    }
                } else {
                    setVisibility(View.GONE);
                    if (loadListener != null) {
                        loadListener.onWebLoadFail(url);
                    }

                }
                // Landing on the site root sends the view back to the home URL, loaded again with
                // the session id.
                if (url.equals("https://s.store.example/")) {
                    loadPage(homeUrl);
                }
            }

            // Returning true for every URL means the view never follows a link by itself. The
            // listener gets each URL, including sinaweibo ones already handed to another app, and
            // must load any that should open.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url.startsWith("sinaweibo://")) {
                    try {
                        Uri weibo = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, weibo);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        ToastUtils.show("安装新浪微博客户端！");
                        canGoBack();
                    }
                }
                if (loadListener != null) {
                    loadListener.shouldOverrideUrlLoading(view, url);
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // showError clears pageLoadOk, so the onPageFinished for this load reports
                // failure.
                showError(view);
            }
        });
    }

    private void showError(WebView view) {
        String errorHtml = "";
        ToastUtils.show(context.getString(R.string.unconnect));
        pageLoadOk = false;
        // Runs through JavaScript, which setupSettings enables, and replaces the body's inner HTML
        // with errorHtml.
        view.loadUrl("javascript:document.body.innerHTML=\"" + errorHtml + "\"");
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupSettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
    }

    /**
     * Only the first non-empty URL becomes homeUrl. For example, loadPage(A) then loadPage(B)
     * leaves homeUrl at A, so canGoBack stops at A.
     */
    public void loadPage(final String url) {
        currentUrl = url;
        if (TextUtils.isEmpty(homeUrl)) {
            homeUrl = url;
        }
        loadUrl(UrlUtils.appendSessionId(url));
    }

    /**
     * 设置存储与定位，并设置WebChromeClient
     */
    public void setupWebStorage() {
        WebSettings settings = getSettings();
        settings.setDatabaseEnabled(true);
        // The geolocation database lives in the app-private "database" directory.
        final String dbPath = getContext().getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        //启用地理定位
        settings.setGeolocationEnabled(true);
        //设置定位的数据库路径
        settings.setGeolocationDatabasePath(dbPath);
        //开启DomStorage缓存
        settings.setDomStorageEnabled(true);

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
                new AlertDialog.Builder(getContext())
                        .setTitle(origin)
                        .setMessage("是否允许该网页获取您的位置？")
                        .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The final false means the choice is not retained, so the page is
                                // asked again on its next location request.
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog counts as a refusal, so the callback is
                                // answered on every path.
                                callback.invoke(origin, false, false);
                            }
                        })
                        .show();
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 100 the bar is hidden; any lower value shows it again and sets that progress.
                if (newProgress == 100) {
                    hideProgressBar();
                } else {
                    updateProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (loadListener != null) {
                    loadListener.onWebReceivedTitle(title);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]>
                    filePathCallback, FileChooserParams fileChooserParams) {
                if (loadListener != null) {
                    loadListener.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                }
                return true;
            }

        });
    }

    /**
     * 禁止长按
     */
    public void disableLongClick() {
        // Consuming the long click stops the WebView's default long-press handling, such as text
        // selection.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    /**
     * progressBar is optional; these helpers do nothing until setProgressbar supplies one.
     */
    private void showProgressBar() {
        if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgressBar() {
        if (progressBar != null && progressBar.getVisibility() != View.GONE) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void updateProgress(int newProgress) {
        if (progressBar != null) {
            showProgressBar();
            progressBar.setProgress(newProgress);
        }
    }

    /**
     * Reloads through loadPage, so the session id is appended again to the last recorded URL.
     */
    @Override
    public void reload() {
        loadPage(currentUrl);
    }

    /**
     * The view must be attached to a ViewGroup parent, since getParent is cast and used directly.
     * The instance cannot be used after destroy.
     */
    public void release() {
        ((ViewGroup) getParent()).removeView(this);
        clearCache(true);
        clearHistory();
        freeMemory();
        destroy();
    }

    public interface OnWebViewLoadListener {
        void onWebLoadStart(String url);

        void onWebLoadFail(String url);

        void onWebLoadSuccess(String url);

        void onWebReceivedTitle(String title);

        void onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);

        void shouldOverrideUrlLoading(WebView view, String url);

    }

}
