/*
 * Shows a web page in a MyWebView, loaded from the "webview_url" extra, and routes link clicks.
 * Login links open LoginActivity for a result, tel: and mqqwpa: links go to system intents, and
 * whitelisted links load in place with a session id added. Other links open a new FormWebActivity
 * or a WebActivity. A page file input starts a chain of steps: a permission request, a source
 * dialog, then a gallery or camera activity. onActivityResult then passes a URI to the stored
 * filePathCallback. filePathCallback and cameraUri carry state from onShowFileChooser through to
 * onActivityResult.
 */
package com.calderio.bdyc.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calderio.bdyc.R;
import com.calderio.bdyc.common.BaseActivity;
import com.calderio.bdyc.common.PrefHelper;
import com.calderio.bdyc.listener.PermissionCallback;
import com.calderio.bdyc.util.ToastUtils;
import com.calderio.bdyc.util.UrlUtils;
import com.calderio.bdyc.widget.MyWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class FormWebActivity extends BaseActivity implements MyWebView.OnWebViewLoadListener {
    private MyWebView webView;
    private String url, title;
    /**
     * Built once from the starting url and read in shouldOverrideUrlLoading to decide which links
     * stay in this WebView.
     */
    private List<String> whiteList;// url白名单
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout container;
    /**
     * The WebView file-chooser callback that is waiting for an answer, or null when none is open.
     * The gallery, camera, denial and cancel paths each pass it a value or null and then clear it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Content URI that openCamera creates for the camera to write into; for request 4,
     * onActivityResult hands it to the page.
     */
    private Uri cameraUri;

    @Override
    protected void handleIntentExtras(Bundle bundle) {
        // A missing extra leaves url or title null. The later steps read url directly, so
        // initView's url.contains needs this to have set it.
        url = bundle.getString("webview_url");
        title = bundle.getString("webview_title");
        whiteList = UrlUtils.getKeywordList(url);
    }

    @Override
    protected void initView() {
        webView = findViewById(R.id.my_webview);
        refreshLayout = findViewById(R.id.tbs_swipe);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        // Pull-to-refresh reloads whatever page is showing, not the url the activity started with.
        // The spinner is stopped in onWebLoadSuccess or onWebLoadFail.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });
        container = findViewById(R.id.cyht_webview_container);
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        if (url.contains
                ("https://s.shop.example/mobile/index.php?act=sellerwap_message&op=message")) { // 设置页打开的消息页地址
            // Opening the message page sets the stored hasnewmessage preference to false.
            PrefHelper.put(this, "hasnewmessage", false);
        }
    }

    @Override
    protected void initData() {
        webView.setOnWebViewLoadListener(this);
    }

    @Override
    protected void refreshData() {
        // A null or empty url skips loading, so the WebView stays blank rather than loading a bad
        // address.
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
        // The field is nulled after release, so the null check stops a second onDestroy from
        // releasing again.
        if (webView != null) {
            webView.release();
            webView = null;
        }
    }

    @Override
    public void onWebLoadStart(String url) {
        // The loader shown here is dismissed by both onWebLoadFail and onWebLoadSuccess, so every
        // finished load hides it.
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
        // The page's own title is used only when no title extra was given, so a supplied title is
        // never overwritten.
        if (TextUtils.isEmpty(this.title)) {
            setTitle(title);
        }
    }

    @Override
    public void onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // The callback is stored before asking for permissions, because the answer comes later
        // from the permission callback, the dialog or onActivityResult. fileChooserParams are not
        // used.
        this.filePathCallback = filePathCallback;
        requestPermissions();
    }

    public void requestPermissions() {
        // Asks for storage and camera permissions with request code 257. If granted, the source
        // dialog opens. If denied, a toast shows and the chooser is answered with null.
        requestPermissions2(getString(R.string.permission_desc),
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA},
                257,
                new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        showImageSourceDialog();
                    }

                    @Override
                    public void onDenied() {
                        ToastUtils.show(getString(R.string.permission_desc));
                        cancelFileChooser();
                    }
                });
    }

    private void showImageSourceDialog() {
        // Index 0 is the camera and index 1 is the gallery. The click handler sends index 1 to
        // ACTION_PICK with request 3 and any other index to openCamera.
        final CharSequence[] items = {"拍照", "从相册选择"};
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("选择图片来源")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 1) {
                            // 选择相册
                            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(Intent.createChooser(i, "请选择图片"), 3);
                        } else {
                            openCamera();
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // dialog.cancel() fires the OnCancelListener below, so the Cancel button
                        // and the back key both end in cancelFileChooser.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelFileChooser();
                    }
                })
                .create();
        dlg.show();
    }

    private void cancelFileChooser() {
        // Calling this twice has no further effect, because the first call clears the field.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }

    /**
     * Inserts an empty MediaStore row to get a content URI, then passes it as EXTRA_OUTPUT so the
     * camera writes the full image there; request code 4 brings the result back. When external
     * storage is not mounted, it only shows a toast.
     */
    private void openCamera() {
        String sdStatus = Environment.getExternalStorageState();
        if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {// 检查sd card是否可用
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            ContentValues values = new ContentValues();
            cameraUri = getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            startActivityForResult(intent, 4);
        } else {
            Toast.makeText(this, "内存卡不存在", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void shouldOverrideUrlLoading(WebView view, String url) {
        // The handlers run in order and stop at the first one that returns true. For example, a
        // URL containing op=login, refererurl= and tel: goes to login, not to the dialer. A URL no
        // handler takes is then placed by the whitelist rules.
        boolean goOn = true;
        if (goOn) {
            goOn = !handleLoginRedirect(url);
        }
        if (goOn) {
            goOn = !handleTelLink(url);
        }
        if (goOn) {
            goOn = !handleMqqLink(url);
        }
        if (goOn) {
            // 白名单内的链接在当前页面加载
            if (UrlUtils.containsAny(whiteList, url)) {
                // Whitelisted links stay in this WebView with the session id appended, while other
                // links open a new activity and leave this page as it is.
                view.loadUrl(UrlUtils.appendSessionId(url));
            } else if (UrlUtils.hasSpecialKeyword(url)) {
                // 包含特殊字符串，新开一个表单页面
                Intent intent = new Intent(this, FormWebActivity.class);
                intent.putExtra("webview_url", url);
                startActivity(intent);
            } else {
                // 不包含特殊字符串，用普通网页打开
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("webview_url", url);
                startActivity(intent);
            }
        }
    }

    // 处理拨打电话
    protected boolean handleTelLink(String url) {
        // Matches "tel:" anywhere in the URL, not only at the start. ACTION_DIAL opens the dialer
        // with the number filled in but does not place the call.
        if (url.contains("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            startActivity(intent);
            return true;
        }
        return false;
    }

    // 处理客服请求
    private boolean handleMqqLink(String url) {
        if (url.contains("mqqwpa:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
        }
        return false;
    }

    // 处理登录重定向
    protected boolean handleLoginRedirect(String url) {
        if (url.contains("op=login") && url.contains("refererurl=")) {
            // Takes everything after the last "refererurl=" and URL-decodes it; for example
            // "refererurl=%2Fa%2Fb" gives "/a/b". If decoding throws, the raw text is kept.
            String refererUrl = url.substring(url.lastIndexOf("refererurl=") + "refererurl=".length());
            try {
                refererUrl = URLDecoder.decode(refererUrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent(this, LoginActivity.class);
            // An empty value or "close" means there is no page to return to, so no extra is added.
            // The key "refererurl=", with its equals sign, must match the one read in
            // onActivityResult for request 1.
            if (!TextUtils.isEmpty(refererUrl) && !"close".equals(refererUrl)) {
                intent.putExtra("refererurl=", refererUrl);
            }
            startActivityForResult(intent, 1);
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK answers a waiting chooser with null and returns early, so in
        // that case super.onActivityResult is not called.
        if (resultCode != RESULT_OK) {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
            return;
        }

        if (requestCode == 1) {
            if (data != null) {
                String url = data.getStringExtra("refererurl=");
                // The login result carries a path that is appended to the mall host before the
                // page reloads. For example, "/a/b" loads that path on the host.
                url = "https://s.mall.example".concat(url);
                webView.loadPage(url);
            }
        } else if (requestCode == 3) {
            Uri uri;
            if (filePathCallback != null) {
                // When the gallery returns no data, the page gets a one-element array holding
                // null, not a null array.
                uri = (data == null ? null : data.getData());
                filePathCallback.onReceiveValue(new Uri[]{uri});
                filePathCallback = null;
            }
        } else if (requestCode == 4) {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(new Uri[]{cameraUri});
                filePathCallback = null;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_webview;
    }
}
