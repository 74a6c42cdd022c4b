/*
 * Helpers for checking free external storage and for requesting camera, microphone and storage
 * permissions. checkFreeSpace compares the bytes available on the external storage directory with
 * a 20 MiB threshold. checkCameraPermission gathers the permissions not yet granted and requests
 * them together on API 23 and above.
 */
package cn.xiaoneng.tchatui.video;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class XNVideoConfig extends Activity {
    private String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Rebuilt on each checkCameraPermission call, so it holds only the permissions still missing
     * at that moment.
     */
    private List<String> mPermissionList = new ArrayList<>();

    /**
     * 检测储存是否足够：
     */
    public boolean checkFreeSpace() {
        // 20 * 1024 * 1024 is 20971520 bytes, and the available space must be strictly greater
        // than that.
        return getAvailableSpace() > 20 * 1024 * 1024;
    }

    /**
     * check camera permission
     */
    public void checkCameraPermission() {
        mPermissionList.clear();

        if (Build.VERSION.SDK_INT >= 23) {//判断是否为android6.0系统版本，如果是，需要动态添加权限
            for (int i = 0; i < permissions.length; i++) {
                if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(permissions[i]);
                }
            }
            if (mPermissionList.size() != 0) { //有权限没有通过，需要申请
                // All missing permissions go out in one request with request code 0.
                ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[mPermissionList.size()]), 0);
            }
        }
    }

    /**
     * 获取存储卡的剩余容量，单位为字节
     */
    private long getAvailableSpace() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize, totalBlocks, availableBlocks;
        // The long getters exist from API 18; older versions fall back to the int getters.
        if (Build.VERSION.SDK_INT >= 18) {
            blockSize = statFs.getBlockSizeLong();
            totalBlocks = statFs.getBlockCountLong();
            availableBlocks = statFs.getAvailableBlocksLong();
        } else {
            blockSize = statFs.getBlockSize();
            totalBlocks = statFs.getBlockCount();
            availableBlocks = statFs.getAvailableBlocks();
        }
        // Both factors are long variables, so the product is computed in long even when the values
        // came from the int getters.
        return blockSize * availableBlocks;
    }
}
