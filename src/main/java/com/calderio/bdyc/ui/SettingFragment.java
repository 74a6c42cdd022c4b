/*
 * Shows the settings screen: the avatar and name saved by the dashboard, the app version, and rows
 * that open account pages, check for updates or log out. onViewReady registers messageReceiver for
 * the "com.calderio.message" broadcast, which toggles the new-message icon from the
 * "hasnewmessage" preference. t() unregisters that receiver, so registration and removal must stay
 * paired. Every page row opens through openWebPage with a title taken from string resources.
 */
package com.calderio.bdyc.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calderio.bdyc.R;
import com.calderio.bdyc.common.BaseFragment;
import com.calderio.bdyc.common.PrefHelper;
import com.calderio.bdyc.util.CircleTransform;
import com.calderio.bdyc.widget.ConfirmDialog;
import com.calderio.bdyc.widget.UpdateChecker;

public class SettingFragment extends BaseFragment implements View.OnClickListener {

    private TextView titleView;
    private ImageView avatarView;
    private TextView nameView;
    private LinearLayout messageLayout;
    private ImageView messageIconView;
    private LinearLayout passwordLayout;
    private LinearLayout suggestLayout;
    private LinearLayout aboutLayout;
    private LinearLayout helpLayout;
    private LinearLayout otherLayout;
    private LinearLayout versionLayout;
    private TextView versionView;
    private LinearLayout logoutLayout;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_setting;
    }

    /**
     * Stores the title under "title", which initWidgets reads back for the toolbar.
     */
    public static SettingFragment newInstance(String title) {
        SettingFragment fragment = new SettingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        fragment.b(bundle);
        return fragment;
    }

    @Override
    protected void onViewReady() {
        // The receiver only reacts to this one action. From API 33 the registration passes
        // RECEIVER_NOT_EXPORTED, so the receiver is not exported to other apps.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.calderio.message");
        // targetSdk 34 起须注明接收器是否导出（本应用内的广播）
        if (android.os.Build.VERSION.SDK_INT >= 33) f().registerReceiver(messageReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED); else f().registerReceiver(messageReceiver, intentFilter);
    }

    @Override
    protected void initWidgets() {
        titleView = (TextView) contentView.findViewById(R.id.common_toolbar_title);
        titleView.setText(b().getString("title"));
        avatarView = (ImageView) contentView.findViewById(R.id.setting_iv_avatar);
        nameView = (TextView) contentView.findViewById(R.id.setting_tv_name);
        messageLayout = (LinearLayout) contentView.findViewById(R.id.setting_layout_message);
        messageIconView = (ImageView) contentView.findViewById(R.id.setting_iv_msg);
        passwordLayout = (LinearLayout) contentView.findViewById(R.id.setting_layout_password);
        suggestLayout = (LinearLayout) contentView.findViewById(R.id.setting_layout_suggest);
        aboutLayout = (LinearLayout) contentView.findViewById(R.id.setting_layout_about);
        helpLayout = (LinearLayout) contentView.findViewById(R.id.setting_layout_help);
        otherLayout = (LinearLayout) contentView.findViewById(R.id.setting_layout_other);
        versionLayout = (LinearLayout) contentView.findViewById(R.id.setting_layout_version);
        versionView = (TextView) contentView.findViewById(R.id.setting_tv_version);
        logoutLayout = (LinearLayout) contentView.findViewById(R.id.setting_layout_logout);
    }

    @Override
    protected void initView() {
        messageLayout.setOnClickListener(this);
        passwordLayout.setOnClickListener(this);
        suggestLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        otherLayout.setOnClickListener(this);
        versionLayout.setOnClickListener(this);
        logoutLayout.setOnClickListener(this);
    }

    /**
     * Reads the avatar and name that IndexFragment.bindData saved. Until a dashboard reply has
     * stored them, the empty defaults are used, and Glide shows the tx drawable as placeholder or
     * error.
     */
    @Override
    protected void loadData() {
        Glide.with(f().getApplicationContext()).load(PrefHelper.get(f(), "touxiang", ""))
                .centerCrop()
                .transform(new CircleTransform(f()))
                .placeholder(R.drawable.tx)
                .error(R.drawable.tx)
                .into(avatarView);
        nameView.setText(PrefHelper.get(f(), "username", ""));
        showVersion();
    }

    @Override
    public void onClick(View view) {
        // Each page row passes its address and a title string to openWebPage. Ids without a case
        // do nothing.
        switch (view.getId()) {
            case R.id.setting_layout_message:
                openWebPage("https://s.shop.example/mobile/index.php?act=sellerwap_message&op=message", a(R.string.setting_message));
                break;
            case R.id.setting_layout_password:
                openWebPage("https://s.shop.example/wap/tmpl/member/find_password.html", a(R.string.setting_password));
                break;
            case R.id.setting_layout_suggest:
                openWebPage("https://s.shop.example/mobile/index.php?act=sellerwap_mychannel&op=account&id=60", a(R.string.setting_suggest));
                break;
            case R.id.setting_layout_about:
                openWebPage("https://s.shop.example/mobile/index.php?act=sellerwap_mychannel&op=account&id=57", a(R.string.setting_about));
                break;
            case R.id.setting_layout_help:
                openWebPage("https://s.shop.example/mobile/index.php?act=sellerwap_mychannel&op=help", a(R.string.setting_help));
                break;
            case R.id.setting_layout_other:
                openWebPage("https://s.shop.example/mobile/index.php?act=sellerwap_mychannel&op=account&id=62", a(R.string.setting_other));
                break;
            case R.id.setting_layout_version:
                // The update check receives the toast_version text along with the context.
                new UpdateChecker(f(), a(R.string.toast_version)).checkUpdate();
                break;
            case R.id.setting_layout_logout:
                showLogoutDialog();
                break;
        }
    }

    /**
     * Only the confirm button triggers any action. It runs logout() first and then tells the host
     * listener, if one is attached, passing null.
     */
    private void showLogoutDialog() {
        new ConfirmDialog(f()).setMessage(a(R.string.setting_logout_prompt))
                .setCancelButton(a(R.string.cancel))
                .setConfirmButton(a(R.string.confirm), new ConfirmDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        logout();
                        if (listener != null)
                            listener.onFragmentInteraction(null);
                    }
                }).show();
    }

    /**
     * Always uses FormWebActivity and adds a "webview_title" extra, unlike IndexFragment.openUrl,
     * which chooses the activity by keyword and sends only the address.
     */
    private void openWebPage(String url, String title) {
        Intent intent = new Intent(f(), FormWebActivity.class);
        intent.putExtra("webview_url", url);
        intent.putExtra("webview_title", title);
        a(intent);
    }

    private void showVersion() {
        // Any failure, including a missing package name, is caught, which leaves the version text
        // as the layout set it.
        try {
            PackageManager packageManager = f().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(f().getPackageName(), 0);
            versionView.setText(packageInfo.versionName);
        } catch (Exception e) {

        }
    }

    /**
     * Created together with the fragment, so it already exists when onViewReady registers it.
     */
    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.calderio.message")) {
                refreshMessageBadge();
            }
        }
    };

    private void refreshMessageBadge() {
        // The flag defaults to false, so the icon stays hidden until something stores true under
        // "hasnewmessage".
        if (PrefHelper.get(f(), "hasnewmessage", false)) {
            messageIconView.setVisibility(View.VISIBLE);
        } else {
            messageIconView.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the receiver added in onViewReady. unregisterReceiver throws
     * IllegalArgumentException if the receiver was never registered, so this relies on onViewReady
     * having run.
     */
    @Override
    public void t() {
        super.t();
        f().unregisterReceiver(messageReceiver);
    }
}
