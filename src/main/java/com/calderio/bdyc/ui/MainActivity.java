/*
 * Main screen with four tabs whose contents swap inside the activity layout. initIntentData finds
 * the bottom menu and builds the four fragments in tab order. initListeners switches fragments on
 * tab taps and ties the customer-service SDK's unread count to the badge of tab 1. loadData then
 * opens tab 0. A menu position is used directly as an index into fragments, so the array order has
 * to match the menu.
 */
package com.calderio.bdyc.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Button;

import com.calderio.bdyc.R;
import com.calderio.bdyc.common.BaseFragment;
import com.calderio.bdyc.common.BaseFragmentActivity;
import com.calderio.bdyc.widget.Bottommenu3;

import cn.xiaoneng.t2dui.api.SdkListener;
import cn.xiaoneng.t2dui.consultation.ConsultationFragment;
import cn.xiaoneng.t2dui.init.SdkHelper;

/**
 * 主页面：底部四个标签（首页、客服、店铺、设置），内容显示在 fl_content 里
 */
public class MainActivity extends BaseFragmentActivity implements BaseFragment.OnFragmentInteractionListener {

    private Bottommenu3 bottomMenu;
    /**
     * Index equals bottom-menu position: 0 index, 1 the SDK consultation page, 2 store, 3 setting.
     */
    private Fragment[] fragments;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initIntentData() {
        bottomMenu = (Bottommenu3) findViewById(R.id.main_bottom_menu);
        fragments = new Fragment[]{
                IndexFragment.newInstance(getString(R.string.tab_index)),
                new ConsultationFragment(),
                StoreFragment.newInstance(getString(R.string.tab_store)),
                SettingFragment.newInstance(getString(R.string.tab_setting))
        };
    }

    @Override
    protected void initListeners() {
        bottomMenu.setOnPositionClickListener(new Bottommenu3.OnPositionClickListener() {
            @Override
            public void onPositionClick(int position, Button btn) {
                // A fresh transaction is started for every tap, and the tapped position is then
                // marked as selected in the menu.
                switchFragment(getSupportFragmentManager().beginTransaction(), fragments[position]);
                bottomMenu.setSelection(position);
            }
        });
        // 客服SDK报告的未处理消息数显示在客服标签上
        SdkHelper.getInstance().setCallback(new SdkListener() {
            @Override
            public boolean onForceQuitInSdk(int type) {
                return false;
            }

            @Override
            public void onUnreadMsgInfo(final int unreadCount) {
                // This code does not rely on the thread the SDK calls from, so the badge update is
                // posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Position 1 is the consultation tab. Example: unreadCount 3 shows "3" and
                        // makes the hint visible; 0 writes "0" but hides it.
                        bottomMenu.setHintText(1, String.valueOf(unreadCount));
                        bottomMenu.setHintVisible(1, unreadCount > 0);
                    }
                });
            }

            @Override
            public void onGuestComingIndication(boolean flag, String clientNo, String info) {
            }

            @Override
            public void onLeaveMessageCount(int dep, int count) {
            }
        });
    }

    @Override
    protected void loadData() {
        // 默认显示首页
        switchFragment(getSupportFragmentManager().beginTransaction(), fragments[0]);
        // Selects menu position 0 to match fragments[0], which was just shown.
        bottomMenu.setSelection(0);
    }

    /**
     * 设置页退出登录后以 null 通知，此时本页面已经关闭
     */
    @Override
    public void onFragmentInteraction(Bundle message) {
    }

}
