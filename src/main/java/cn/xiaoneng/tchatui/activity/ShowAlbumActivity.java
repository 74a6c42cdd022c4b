/*
 * Lets the user pick an image from the system gallery and sends it into the current chat session.
 * onCreate starts the picker with request code 1000. onActivityResult turns the returned Uri into
 * a file path, compresses the image, builds a thumbnail from the compressed file, and passes both
 * paths in an ImageMessage to MessageSender. Every path through onActivityResult ends by finishing
 * this activity.
 */
package cn.xiaoneng.tchatui.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.core.message.ImageMessage;
import cn.xiaoneng.core.message.MessageSender;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.tchatui.chatlistener.ChatManager;
import cn.xiaoneng.tchatui.image.ImageCompressor;
import cn.xiaoneng.tchatui.image.ImageLoader;
import cn.xiaoneng.tchatui.image.ImageUtils;

public class ShowAlbumActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.xn_activity_showphoto);
        try {
            Intent intent2 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // If no app can handle the pick intent, the exception is only logged and the activity
            // stays open on its layout.
            startActivityForResult(intent2, 1000);
        } catch (Exception e) {
            Logger.log("startActivityForResult ", e.toString());
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked; a cancelled pick normally returns no data and takes the
        // null branch below.
        if (requestCode != 1000) {
            finishActivity(1000);
            ShowAlbumActivity.this.finish();
            return;
        }

        if (data == null) {
            finishActivity(1000);
            ShowAlbumActivity.this.finish();
            return;
        }
        try {
            Uri uri = data.getData();

            String filePath = null;
            String[] filePathColumns = {MediaStore.Images.Media.DATA};

            Cursor c = null;
            try {
                c = getContentResolver().query(uri,
                        filePathColumns, null, null, null);
                c.moveToFirst();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Any column value starting with "/" is taken as a local path; if several do,
                    // the last one wins.
                    if (c.getString(i).startsWith("/")) {
                        filePath = c.getString(i);
                    }
                }
                c.close();
            } catch (Exception e) {
                if ("content".equals(uri.getScheme())) {
                    filePath = copyToCache(uri);
                } else {
                    filePath = uri.toString().replace("file://", "");
                }
            }

            Logger.log("图片", "发送图片，imgPath=" + filePath);

            String imgPath = ImageCompressor.compressImage(filePath);
            // The thumbnail is made from the compressed file, not from the picked original.
            String imgThumbPath = ImageUtils.createThumbnail(imgPath, 160);

            ImageMessage imageMessage = new ImageMessage();
            imageMessage.key = imgPath;
            imageMessage.value = imgThumbPath;
            imageMessage.count = 0;

            MessageSender.getInstance().setChatListener(ChatManager.getInstance().getCurrentSessionId(), imageMessage);

            finishActivity(1000);
            ShowAlbumActivity.this.finish();
        } catch (Exception e) {
            // Any failure in path lookup, compression, thumbnail creation or sending ends here,
            // with a send-failed toast before finishing.
            Toast.makeText(this, getResources().getString(AppResources.StringRes.xn_toast_sendfail), Toast.LENGTH_SHORT).show();

            finishActivity(1000);
            ShowAlbumActivity.this.finish();
        }
    }

    private String copyToCache(Uri uri) throws IOException {
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
        // The extension comes from the Uri's MIME type, falling back to "jpg"; "image/png" gives
        // "album_<millis>.png" in the app cache dir.
        File out = new File(getCacheDir(), "album_" + System.currentTimeMillis() + "." + (ext == null ? "jpg" : ext));
        InputStream in = getContentResolver().openInputStream(uri);
        OutputStream os = new FileOutputStream(out);
        try {
            ImageLoader.copyStream(in, os);
        } finally {
            // Both streams are closed in finally even when the copy throws; the exception still
            // reaches the caller.
            in.close();
            os.close();
        }
        return out.getAbsolutePath();
    }
}
