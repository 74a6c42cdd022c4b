/*
 * Base page that puts a subclass layout (getLayoutId) inside a shared shell with a toolbar and an
 * error page, and maps the parent's lifecycle hooks onto its own. createCustomView inflates
 * activity_base and puts the subclass content into common_content. It also wires the back button
 * to finish and the error page to a retry, and creates the loading dialog. The parent's
 * handleExtras, initIntentData, initListeners and loadData are passed on to handleIntentExtras,
 * initView, initData and refreshData. The view fields are only assigned in createCustomView, so
 * the public view methods need it to have run first.
 */
package com.calderio.bdyc.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calderio.bdyc.R;
import com.calderio.bdyc.callback.CommonCallback;
import com.calderio.bdyc.listener.PermissionCallback;
import com.calderio.bdyc.util.SafeClickListener;
import com.calderio.bdyc.util.ToastUtils;

/**
 * 带标题栏（返回、标题、右侧文字）和错误页的页面基类。
 * 创建顺序：handleIntentExtras → initView → initData → refreshData
 */
public abstract class BaseActivity extends BaseFragmentActivity {

    /**
     * Created in createCustomView, so it is null before then. handleError dismisses it on every
     * failure, whatever the code.
     */
    protected LoadingDialog loader;

    private View backView;
    private TextView titleView;
    private TextView rightView;
    private View contentView;
    private View errorView;

    protected abstract void initView();

    protected abstract void initData();

    /**
     * 处理Intent附带的参数
     */
    protected void handleIntentExtras(Bundle extras) {
    }

    /**
     * 加载数据
     */
    protected void refreshData() {
    }

    /**
     * 点击错误页后重新加载
     */
    protected void retryDelayed() {
        // Posting on errorView runs the reload on the UI thread 500 ms after the tap. The click
        // handler has already switched back to the content view by the time refreshData runs.
        errorView.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshData();
            }
        }, 500L);
    }

    @Override
    protected View createCustomView() {
        View view = LayoutInflater.from(this).inflate(R.layout.activity_base, null);
        backView = view.findViewById(R.id.common_toolbar_back);
        titleView = (TextView) view.findViewById(R.id.common_toolbar_title);
        rightView = (TextView) view.findViewById(R.id.common_toolbar_right);
        FrameLayout container = (FrameLayout) view.findViewById(R.id.common_content);
        // The container is passed as parent so the content layout's own layout params are
        // resolved. attachToRoot is false because the view is added explicitly on the next line.
        contentView = LayoutInflater.from(this).inflate(getLayoutId(), container, false);
        container.addView(contentView);
        errorView = view.findViewById(R.id.ll_error_refresh);
        // 点击重新加载
        errorView.setOnClickListener(new SafeClickListener() {
            // SafeClickListener drops a second tap within 1 second, so a quick double tap
            // schedules only one reload.
            @Override
            protected void onSafeClick(View v) {
                showContentView();
                retryDelayed();
            }
        });
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loader = new LoadingDialog(this);
        return view;
    }

    @Override
    protected void handleExtras(Bundle extras) {
        handleIntentExtras(extras);
    }

    @Override
    protected void initIntentData() {
        initView();
    }

    @Override
    protected void initListeners() {
        initData();
    }

    @Override
    protected void loadData() {
        refreshData();
    }

    /**
     * setTitle(int) / setTitle(CharSequence) 显示在标题栏
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // setTitle can run before createCustomView assigns titleView. The check skips the text
        // then; the parent still gets the change through super.
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void hideBack() {
        backView.setVisibility(View.GONE);
    }

    public void setRightIcon(String text, View.OnClickListener listener) {
        rightView.setText(text);
        rightView.setVisibility(View.VISIBLE);
        rightView.setOnClickListener(listener);
    }

    /**
     * 退出应用：关闭本应用的所有页面
     */
    public void exitApp() {
        finishAffinity();
    }

    /**
     * 请求出错时的处理，code为-1（网络、解析错误）时不提示
     */
    public void handleError(int code, String msg) {
        loader.dismiss();
        // Any other code shows msg; ToastUtils.show also shows nothing when msg is null or empty.
        if (code != CommonCallback.CODE_CLIENT_ERROR) {
            ToastUtils.show(msg);
        }
    }

    public void showContentView() {
        // Each visibility is only set when it differs, so repeated calls leave views that are
        // already in the right state untouched.
        if (errorView.getVisibility() != View.GONE) errorView.setVisibility(View.GONE);
        if (contentView.getVisibility() != View.VISIBLE) contentView.setVisibility(View.VISIBLE);
    }

    public void showErrorView() {
        if (errorView.getVisibility() != View.VISIBLE) errorView.setVisibility(View.VISIBLE);
        if (contentView.getVisibility() != View.GONE) contentView.setVisibility(View.GONE);
    }

    /**
     * Public wrapper that passes all four arguments unchanged to the inherited requestPermissions.
     */
    public void requestPermissions2(String rationale, String[] permissions, int requestCode, PermissionCallback callback) {
        requestPermissions(rationale, permissions, requestCode, callback);
    }

}
