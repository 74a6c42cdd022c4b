/*
 * Abstract base for activities that host fragments: it locks portrait orientation, builds the
 * content view, runs subclass hooks in a fixed order, swaps fragments inside one container, hides
 * the keyboard when a touch lands outside the focused text field, asks for a second back press
 * before MainActivity exits, and wraps runtime permission requests with an optional rationale
 * dialog. onCreate calls handleExtras (only when the intent has extras), initIntentData,
 * releaseResources, initListeners, loadData and onCreateComplete in that order. Only one
 * permission request is tracked at a time; a new request replaces the stored code and callback.
 */
package com.calderio.bdyc.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.calderio.bdyc.R;
import com.calderio.bdyc.listener.PermissionCallback;
import com.calderio.bdyc.ui.MainActivity;

import cn.xiaoneng.t2dui.activity.BaseActivity;

/**
 * fragment公共处理
 */

public abstract class BaseFragmentActivity extends BaseActivity {

    protected final String TAG = this.getClass().getSimpleName();

    /**
     * Zero makes the first back press always show the prompt, since the gap to zero exceeds 2000
     * ms.
     */
    private long lastBackPressTime = 0;

    protected abstract void loadData();

    protected abstract void initListeners();

    protected abstract int getLayoutId();

    protected Fragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 竖屏显示
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // A subclass that returns a view from createCustomView bypasses getLayoutId; null falls
        // back to inflating the layout id.
        View view = createCustomView();
        if (view == null) {
            final View decor = LayoutInflater.from(this).inflate(getLayoutId(), null);
            setContentView(decor);
        } else {
            setContentView(view);
        }

        if (getIntent() != null && getIntent().getExtras() != null) {
            handleExtras(getIntent().getExtras());
        }
        initIntentData();
        releaseResources();
        initListeners();
        loadData();

        onCreateComplete();
    }

    protected View createCustomView() {
        return null;
    }

    protected void onCreateComplete() {

    }

    /**
     * 切换fragment
     */
    protected void switchFragment(FragmentTransaction transaction, Fragment newFragment) {
        // Selecting the current fragment returns without committing, leaving the caller's
        // transaction unused.
        if (currentFragment == newFragment) return;
        if (currentFragment != null) transaction.hide(currentFragment); // 第一次切换时还没有要隐藏的页面
        // When k() is false the fragment is added to fl_content, otherwise shown; either way the
        // transaction is committed here, so callers must not commit it again.
        if (!newFragment.k()) {
            transaction.add(R.id.fl_content, newFragment).commit();
        } else {
            transaction.show(newFragment).commit();
        }
        currentFragment = newFragment;

        // Subclasses get this hook only after a real switch, with currentFragment already updated.
        onFragmentSwitched();
    }

    protected void onFragmentSwitched() {
    }

    /**
     * 处理Intent附带的参数
     */
    protected void handleExtras(Bundle extras) {
    }

    protected void initIntentData() {
    }

    protected void releaseResources() {
    }

    /**
     * 重写触摸事件（收起键盘）
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the first touch of a gesture is checked, so a drag that starts inside the field
        // does not close the keyboard.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            // A null or non-EditText focus returns false, so v is never dereferenced when null.
            if (isTouchOutsideEditText(v, ev)) {
                hideSoftInput(v.getWindowToken());
            }
        }
        // The event is always passed on, so hiding the keyboard never swallows the touch.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 判断手指点击EditText以外的区域
     */
    private boolean isTouchOutsideEditText(View v, MotionEvent ev) {
        if (v != null && (v instanceof EditText)) {
            // Example: a field at left 100, top 200, sized 300 by 50, covers x 100 to 400 and y
            // 200 to 250; a touch at (150, 260) is outside. The comparisons are strict, so a touch
            // exactly on the border counts as outside.
            int[] leftTop = {0, 0};
            // 获取输入框位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (ev.getX() > left && ev.getX() < right
                    && ev.getY() > top && ev.getY() < bottom) {
                // 点击EditText内部
                return false;
            } else {
                // 点击EditText以外
                return true;
            }
        }
        return false;
    }

    /**
     * 隐藏键盘
     */
    private void hideSoftInput(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Other subclasses get the default back handling.
        if (this instanceof MainActivity) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                long currentTime = System.currentTimeMillis();
                // Example: a press at 10000 ms prompts; a second at 11500 ms (gap 1500) exits; one
                // at 12500 ms (gap 2500) prompts again and restarts the window.
                if ((currentTime - lastBackPressTime) > 2000L) {
                    Toast.makeText(this, R.string.press_back_twice, Toast.LENGTH_SHORT).show();
                    lastBackPressTime = currentTime;
                    return true;
                } else {
                    cn.xiaoneng.t2dui.init.SdkHelper.getInstance().logout();
                    finish();
                    // System.exit ends the process, so the super call below is not reached on this
                    // path.
                    System.exit(0);
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private int permissionRequestCode;
    private PermissionCallback permissionCallback;

    protected void requestPermissions(String rationale, String[] permissions, int requestCode, PermissionCallback callback) {
        // A null or empty list returns without calling the callback at all.
        if (permissions == null || permissions.length == 0) return;
        // The code and callback are stored first because the result arrives later in
        // onRequestPermissionsResult and is matched against this code.
        permissionRequestCode = requestCode;
        permissionCallback = callback;
        // Below Android 6.0 permissions are granted at install, so success is reported straight
        // away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasDeniedPermission(permissions)) {
                requestPermissionsOrShowRationale(rationale, permissions, requestCode);
            } else {//权限都已经有了，直接回调
                if (permissionCallback != null) permissionCallback.onGranted();
            }
        } else {//6.0才用动态权限
            if (permissionCallback != null) permissionCallback.onGranted();
        }
    }

    private void requestPermissionsOrShowRationale(String rationale, String[] permissions, int requestCode) {
        // The rationale dialog appears if any one permission needs it; otherwise the system prompt
        // opens directly.
        if (shouldShowRationale(permissions)) {
            showRationaleDialog(rationale, permissions, requestCode);
        } else {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }

    private void showRationaleDialog(String rationale, final String[] permissions, final int requestCode) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.tips))
                .setMessage(rationale)
                .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(BaseFragmentActivity.this, permissions, requestCode);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancel reports denial without ever showing the system prompt; the dialog
                        // cannot be dismissed any other way.
                        if (permissionCallback != null) permissionCallback.onDenied();
                    }
                })
                .setCancelable(false).show();
    }

    /**
     * 判断是否需要向用户说明申请权限的理由
     */
    private boolean shouldShowRationale(String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                return true;
        }
        return false;
    }

    /**
     * 判断是否有未授予的权限
     */
    private boolean hasDeniedPermission(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results with any other request code are ignored, so only the most recent request reaches
        // the callback.
        if (requestCode == permissionRequestCode) {
            if (allGranted(grantResults)) {
                if (permissionCallback != null) permissionCallback.onGranted();
            } else {
                if (permissionCallback != null) permissionCallback.onDenied();
            }
        }
    }

    /**
     * An empty grantResults array yields true, so it reaches onGranted.
     */
    private boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

}
