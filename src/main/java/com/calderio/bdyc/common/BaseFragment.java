/*
 * Abstract base for content fragments: it wraps each subclass layout in a shared frame with an
 * error panel, runs the subclass setup hooks in a fixed order, turns lifecycle and visibility
 * changes into onVisible and onInvisible calls, forwards permission results to a callback, and
 * handles request errors and sign-out. onCreateView builds the frame, creates the LoadingDialog,
 * then calls initWidgets, initView and loadData; onArgumentsReady and onViewReady are called from
 * h() instead. The host context must implement OnFragmentInteractionListener or attaching throws.
 */
package com.calderio.bdyc.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calderio.bdyc.R;
import com.calderio.bdyc.callback.CommonCallback;
import com.calderio.bdyc.listener.PermissionCallback;
import com.calderio.bdyc.ui.LogoutActivity;
import com.calderio.bdyc.util.Md5Utils;
import com.calderio.bdyc.util.NetworkUtil;
import com.calderio.bdyc.util.SafeClickListener;
import com.calderio.bdyc.util.ToastUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public abstract class BaseFragment extends Fragment {

    protected final String TAG = getClass().getSimpleName();

    /**
     * While true, p() skips onInvisible; it is cleared by that first skipped pass or by q().
     */
    protected boolean firstResume = true;

    protected OnFragmentInteractionListener listener;
    protected View contentView;
    protected LoadingDialog loadingDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Rethrowing with the context's name fails at attach time with a message naming the
            // host that lacks the interface.
            listener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void h(Bundle savedInstanceState) {
        super.h(savedInstanceState);
        // onArgumentsReady runs only when b() is non-null; onViewReady runs in both cases.
        if (b() != null) {
            onArgumentsReady(b());
        }
        onViewReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_base, null);
        // contentView is inflated without a parent and given match-parent size (-1, -1) before
        // being put into the frame's container.
        contentView = inflater.inflate(getLayoutId(), null, false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        contentView.setLayoutParams(params);
        ((RelativeLayout) view.findViewById(R.id.container)).addView(contentView);
        // 处理错误页面
        initErrorView(view);
        // The dialog must exist before loadData runs, since onRequestError dismisses it; f() is
        // its context and LoadingDialog.show casts that to Activity.
        loadingDialog = new LoadingDialog(f());
        initWidgets();
        initView();
        loadData();
        return view;
    }

    private void initErrorView(View view) {
        errorView = view.findViewById(R.id.ll_error_refresh);
        // 点击重新加载
        errorView.setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                // Retry hides the error panel at once and reloads only after the delay set in
                // scheduleReload.
                showContentView();
                scheduleReload();
            }
        });
    }

    protected void onVisible() {

    }

    protected void onViewReady() {

    }

    protected void onArgumentsReady(Bundle args) {

    }

    @Override
    public void o() {
        super.o();
    }

    @Override
    public void p() {
        super.p();
        // After the first qualifying pass, every p() call made while m() is false fires
        // onInvisible.
        if (!m()) {
            if (!firstResume) {
                onInvisible();
            } else {
                firstResume = false;
            }
        }
    }

    protected void onInvisible() {

    }

    @Override
    public void q() {
        super.q();
        firstResume = false;
    }

    @Override
    public void r() {
        super.r();
        onVisible();
    }

    @Override
    public void s() {
        super.s();
    }

    @Override
    public void t() {
        super.t();
    }

    @Override
    public void v() {
        super.v();
        Log.e(TAG, "onDetach");
        // Dropping the callback here means a permission result arriving after v() reaches nobody.
        permissionCallback = null;
    }

    @Override
    public void a(boolean isVisibleToUser) {
        // This path can fire onVisible or onInvisible in addition to the calls from r() and p(),
        // so the hooks must tolerate repeated calls.
        super.a(isVisibleToUser);
        if (isVisibleToUser) {
            onVisible();
        } else {
            onInvisible();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {
            if (allGranted(grantResults)) {
                if (permissionCallback != null) permissionCallback.onGranted();
            } else {
                if (permissionCallback != null) permissionCallback.onDenied();
            }
        }
    }

    /**
     * An empty grantResults array yields true.
     */
    private boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    protected abstract void initWidgets();

    protected abstract void initView();

    protected abstract void loadData();

    public abstract int getLayoutId();

    private int permissionRequestCode;

    private PermissionCallback permissionCallback;

    private View errorView;

    protected void showContentView() {
        // Each view is changed only when its state differs, so repeated calls do no extra work.
        if (errorView.getVisibility() != View.GONE) errorView.setVisibility(View.GONE);
        if (contentView.getVisibility() != View.VISIBLE) contentView.setVisibility(View.VISIBLE);
    }

    protected void showErrorView() {
        if (errorView.getVisibility() != View.VISIBLE) errorView.setVisibility(View.VISIBLE);
        if (contentView.getVisibility() != View.GONE) contentView.setVisibility(View.GONE);
    }

    protected void scheduleReload() {
        // Posting on errorView runs loadData on the UI thread about 500 ms later, after the
        // content view is back.
        errorView.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        }, 500L);
    }

    /**
     * 请求出错时的处理，错误码1002时退出登录
     */
    protected void onRequestError(int code, String message) {
        // The dialog is dismissed for every code; CODE_CLIENT_ERROR gets no toast, and 1002 shows
        // the message and then signs out.
        loadingDialog.dismiss();
        if (code != CommonCallback.CODE_CLIENT_ERROR) {
            ToastUtils.show(message);
            if (code == 1002) logout();
        }
    }

    // 退出
    public void logout() {
        // With no network the method returns before clearing anything, so the local session stays
        // intact.
        if (NetworkUtil.isNetworkUnavailable(d())) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        String sellerId = PrefHelper.get(f(), "userid", "");
        params.put("seller_id", sellerId);
        String sellerName = PrefHelper.get(f(), "username", "");
        params.put("seller_name", sellerName);
        // The sign is the MD5 of id followed by name; id "12" and name "shop" hash the string
        // "12shop".
        String sign = Md5Utils.md5(String.format("%s%s", sellerId, sellerName));
        params.put("sign", sign);
        // The request is not awaited: the reply is only logged, and local data is cleared right
        // after it is sent.
        OkGo.get("https://s.shop.example/mobile/index.php?act=seller_api&op=seller_app_logout")
                .tag(this)
                .params(params)
                .execute(new StringCallback() {

                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        Log.i(TAG, "onSuccess: " + s);
                    }
                });

        // These two values are read before the clear and written back after it so they survive
        // sign-out.
        boolean firstSave = PrefHelper.get(f(), "yindao_show", false);
        String loginName = PrefHelper.get(f(), "loginname", "");
        PrefHelper.clear(f());
        // 退出不删除这两个字段
        PrefHelper.put(f(), "yindao_show", firstSave);
        PrefHelper.put(f(), "loginname", loginName);
        cn.xiaoneng.t2dui.init.SdkHelper.getInstance().logout();

        // 关闭所在页面
        f().finish();

        // The new screen is started after finish() was requested on the host, so it replaces the
        // closing page.
        Intent intent = new Intent(f(), LogoutActivity.class);
        startActivity(intent);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Bundle message);
    }

}
