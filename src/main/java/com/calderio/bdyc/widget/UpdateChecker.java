/*
 * Asks a remote endpoint whether a newer build exists and offers it to the user. checkUpdate()
 * fills a shared parameter map with the platform and the installed version name, and
 * requestVersion() sends them as a tagged GET. A successful response body is stored as the
 * download address and presented behind a confirm dialog. Confirming opens that address with an
 * ACTION_VIEW intent. A failure only raises a toast, and only when a tip message was passed to the
 * second constructor.
 */
package com.calderio.bdyc.widget;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.calderio.bdyc.R;
import com.calderio.bdyc.callback.CommonCallback;
import com.calderio.bdyc.util.ToastUtils;
import com.lzy.okgo.OkGo;

import java.util.HashMap;
import java.util.Map;

public class UpdateChecker {
    /**
     * Reused across calls. put overwrites the same two keys each time, so a repeated check sends
     * only the current values.
     */
    private Map<String, String> params = new HashMap<String, String>();
    private Context context;
    private DownloadManager downloadManager;
    private String url;
    private String downloadUrl;
    private String tipMessage;
    /**
     * One dialog per checker, so a repeated result re-labels and re-shows the same instance.
     */
    private ConfirmDialog dialog;

    public UpdateChecker(Context context) {
        this.context = context;
        dialog = new ConfirmDialog(this.context);
        downloadManager = (DownloadManager)this.context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public UpdateChecker(Context context, String tipMessage) {
        this(context);
        this.tipMessage = tipMessage;
    }

    public void checkUpdate() {
        params.put("typevalue", "android");
        // This is the installed versionName, or null when the package lookup throws.
        params.put("version", getVersionName());
        url = "https://api.store.example/mobile/index.php?act=seller_api&op=checknewversion";

        requestVersion();
    }

    private void requestVersion() {
        // The request is tagged with this checker so that OkGo can cancel it by that tag.
        OkGo.<String>get(url)
                .tag(this)
                .params(params)
                .execute(new CommonCallback<String>() {

                    @Override
                    public void onSuccess(String result) {
                        handleNewVersion(result);
                    }

                    @Override
                    public void onError(int code, String message) {
                        // Without a tip message, a failure passes silently.
                        if (!TextUtils.isEmpty(tipMessage)) {
                            ToastUtils.show(tipMessage);
                        }
                    }
                });
    }

    protected void handleNewVersion(String result) {
        // The whole response body is taken as the download URL and used later by
        // openDownloadPage().
        downloadUrl = result;
        showUpdateDialog("有新版本，确认要更新吗?");
    }

    private void showUpdateDialog(String message) {
        dialog.setMessage(message);
        dialog.setConfirmButton(context.getString(R.string.confirm), new ConfirmDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                // ConfirmDialog's own click handler has already dismissed the dialog before this
                // listener runs.
                openDownloadPage();
                dialog.dismiss();
            }
        });
        dialog.setCancelButton(context.getString(R.string.cancel));
        dialog.show();
    }

    protected void openDownloadPage() {
        Uri downUrl = Uri.parse(downloadUrl);
        // ACTION_VIEW hands the URL to whichever installed app handles it, rather than downloading
        // inside this app.
        Intent intent = new Intent(Intent.ACTION_VIEW, downUrl);
        context.startActivity(intent);
    }

    private String getVersionName() {
        try {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            return null;
        }
    }
}
