/*
 * Captures a photo with the system camera into a file under a configured directory, then sends it
 * to the current chat session compressed and with a thumbnail. A fresh start creates the target
 * File and launches the camera with request code 1000. The path goes into the saved instance
 * state, so a recreated activity restores it in onCreate and calls onActivityResult itself with
 * RESULT_OK. onActivityResult checks the file before saveImage compresses and sends it, and every
 * branch finishes the activity.
 */
package cn.xiaoneng.tchatui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.core.message.ImageMessage;
import cn.xiaoneng.core.message.MessageSender;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.tchatui.chatlistener.ChatManager;
import cn.xiaoneng.tchatui.image.ImageCompressor;
import cn.xiaoneng.tchatui.image.ImageUtils;
import cn.xiaoneng.tchatui.uiutils.ConfigCache;

import java.io.File;
import java.util.List;

public class ShowCameraActivity extends Activity {

    /**
     * Set by initPhotoFile or rebuilt from the saved path; null means there is no capture target.
     */
    private File photoFile = null;
    String photoFilePath = null;
    String photoDir = null;
    /**
     * Bundle key under which onSaveInstanceState stores photoFilePath.
     */
    public final static String IMAGEFILEPATH = "photoFilePath";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Logger.log("拍照", "1");
            if (savedInstanceState != null) {
                Logger.log("拍照", "2");

                photoFilePath = savedInstanceState.getString(IMAGEFILEPATH);
                Logger.log("拍照", "" + photoFilePath);
                // onSaveInstanceState writes "" + photoFilePath, so a null path comes back as the
                // text "null". That is not blank, so it takes the else branch as File("null"),
                // which normally fails the exists() check.
                if (photoFilePath == null || photoFilePath.trim().length() == 0) {
                    photoFile = null;
                    // Calling onActivityResult directly with null data works because that method
                    // never reads data.
                    onActivityResult(1000, RESULT_OK, null);
                } else {
                    photoFile = new File(photoFilePath);
                    onActivityResult(1000, RESULT_OK, null);
                }
            } else {
                // initPhotoFile must run before openSystemCamera, which reads photoFile. If
                // photoFile stays null, openSystemCamera catches the resulting exception, shows a
                // toast and finishes.
                initPhotoFile();
                openSystemCamera();
                Logger.log("拍照", "3");
            }
            Logger.log("拍照", "4");
        } catch (Exception e) {
            Logger.log("拍照 ", "Exception 1 " + e.toString());
            Logger.log("拍照", "555");
            finishActivity(1000);
            ShowCameraActivity.this.finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved unconditionally, so a recreated activity always takes the restore branch in
        // onCreate.
        outState.putString(IMAGEFILEPATH, "" + photoFilePath);

        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initPhotoFile() {
        try {
            // A missing config key gives a null dir, and new File(null) throws; the outer catch
            // then shows the no-write toast and finishes.
            photoDir = ConfigCache.getConfig().get("xn_pic_user_manage_dir");
            File f = new File(photoDir);
            if (!f.exists()) {
                f.mkdirs();
            }

            // Storage must be mounted, otherwise the activity toasts and finishes with photoFile
            // still null; note that mkdirs above runs before this check.
            if (!Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                showToast(AppResources.StringRes.xn_tt_sdcardtip_nowriteright);
                this.finish();
                return;
            }
            // Yields names like "<millis>source.jpg"; only the File object is created here, and
            // the camera app writes the file.
            String fileName = System.currentTimeMillis() + "source" + ".jpg";
            try {
                photoFile = new File(photoDir, fileName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            Logger.log("拍照 ", "Exception 2 " + e.toString());
            showToast(AppResources.StringRes.xn_tt_sdcardtip_nowriteright);
            this.finish();
        }
    }

    /**
     * 打开系统相机
     */
    public void openSystemCamera() {
        try {
            // This path is what onSaveInstanceState stores and saveImage compresses.
            photoFilePath = photoFile.getAbsolutePath();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (Build.VERSION.SDK_INT <= 23) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            } else {
                Uri imageUri = FileProvider.getUriForFile(getBaseContext(), getBaseContext().getPackageName() + ".fileprovider", photoFile);//通过FileProvider创建一个content类型的Uri
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            }

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PackageManager packageManager = getPackageManager();
            // 这里定义判断依据，检查手机系统是否有可以接收相应intent的应用
            List<ResolveInfo> resolveInfos;

            // Checks for a handler first, because startActivityForResult throws when no activity
            // matches; with no handler the activity toasts and finishes.
            resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            if (resolveInfos == null || resolveInfos.size() == 0) {
                showToast(AppResources.StringRes.xn_tt_cameratip_nofindapplication);
                this.finish();
            } else {
                startActivityForResult(intent, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showToast(AppResources.StringRes.xn_tt_cameratip_nofindapplication);
            this.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // The result code is checked before the request code, so any non-OK result shows the
            // cancel toast.
            if (resultCode != RESULT_OK) {
                showToast(AppResources.StringRes.xn_tt_cameratip_cancel);

                finishActivity(1000);
                ShowCameraActivity.this.finish();
                return;
            }

            if (requestCode != 1000) {
                finishActivity(1000);
                ShowCameraActivity.this.finish();
                return;
            }

            // The file checks run in order: no File, file missing, then 100 bytes or less. A
            // 0-byte file that the camera created but did not fill gives the get-file-failed
            // toast.
            if (photoFile == null) {
                showToast(AppResources.StringRes.xn_tt_cameratip_getfilefailed);

                finishActivity(1000);
                ShowCameraActivity.this.finish();
                return;
            } else if (!photoFile.exists()) {
                showToast(AppResources.StringRes.xn_tt_cameratip_creatfilefailed);
                finishActivity(1000);
                ShowCameraActivity.this.finish();
                return;
            } else if (photoFile.length() <= 100) {
                showToast(AppResources.StringRes.xn_tt_cameratip_getfilefailed);

                finishActivity(1000);
                ShowCameraActivity.this.finish();
                return;
            }

            // Sending errors are logged and toasted inside saveImage and not rethrown, so the
            // activity closes after the failure toast.
            saveImage();

            finishActivity(1000);
            ShowCameraActivity.this.finish();
        } catch (Exception e) {
            Logger.log("拍照 ", "Exception 4 " + e.toString());

            Logger.log("拍照 ", "Exception 5 ");
            showToast(AppResources.StringRes.xn_toast_sendfail);

            finishActivity(1000);
            ShowCameraActivity.this.finish();
        }
    }

    /**
     * 压缩并且发送图片
     *
     */
    private void saveImage() {
        try {
            // Compresses from photoFilePath, not photoFile, so the two must point at the same
            // file, as openSystemCamera and the restore branch arrange.
            String imgPath = ImageCompressor.compressImage(photoFilePath);
            String imgThumbPath = ImageUtils.createThumbnail(imgPath, 160);

            ImageMessage imageMessage = new ImageMessage();
            imageMessage.key = imgPath;
            imageMessage.value = imgThumbPath;
            imageMessage.count = 0;

            // Same hand-off as the album flow: both paths go to MessageSender under the current
            // session id.
            MessageSender.getInstance().setChatListener(ChatManager.getInstance().getCurrentSessionId(), imageMessage);
        } catch (Exception e) {
            Logger.log("拍照 ", "Exception 5 " + e.toString());
            showToast(AppResources.StringRes.xn_toast_sendfail);
        }
    }

    private void showToast(int resId) {
        // Resolves the resource id through this activity's resources and shows a short toast on
        // the base context.
        Toast.makeText(getBaseContext(), getResources().getString(resId), Toast.LENGTH_SHORT).show();
    }

}
