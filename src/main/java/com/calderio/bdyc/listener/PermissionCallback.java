/*
 * Two-outcome callback passed with a permission request, for example to
 * BaseActivity.requestPermissions2.
 */
package com.calderio.bdyc.listener;

/**
 * 动态权限申请结果回调
 */
public interface PermissionCallback {

    void onGranted();

    void onDenied();

}
