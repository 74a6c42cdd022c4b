/*
 * Shrinks a local image and returns either the path of a new JPEG or the original path.
 * compressImage reads only the image bounds, picks an orientation type and a scale from them, then
 * tries a matrix-scaled decode. If that yields no bitmap, it retries with a sample-size decode
 * aimed at 800x600. The bitmap goes to ImageUtils.saveImageFile, which rotates and re-encodes it;
 * any failure along the way falls back to returning localPath unchanged.
 */
package cn.xiaoneng.tchatui.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;

import cn.xiaoneng.log.Logger;

public class ImageCompressor {

    /**
     * 压缩本地图片
     *
     * @param localPath 本地图片路径
     */
    public static String compressImage(String localPath) {
        Bitmap cameraBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;// 只解码图片的宽高，并不申请解码的空间
        try {
            // The match is case-sensitive on the path's ending, and GIFs are returned untouched.
            if (localPath.endsWith("gif")) {
                return localPath;
            }
            File sourceFile = new File(localPath);
            long sourfileLen = sourceFile.length();

            // 100 * 1024 is 102400 bytes; a missing file reports length 0, so it also takes this
            // early return.
            if (sourfileLen <= 100 * 1024) {// 如果原文件小于100k, 则不处理
                return localPath;
            }
            // 此时options.inJustDecodeBounds = true,只解码图片的宽高，并不申请解码的空间
            BitmapFactory.decodeFile(localPath, options);
            int width = options.outWidth;
            int height = options.outHeight;

            // Example: a 3000x4000 photo has ratio 1.33 and is MIDSQUARE, so the longer side is
            // 4000; that is above 2560, so the scale is 4000/1600 = 2.5 and the decode comes out
            // at 1200x1600.
            int layoutType = orientationType(width, height);
            float scale = computeScale(layoutType, width, height);
            try {
                cameraBitmap = decodeScaledBitmap(localPath, scale, width, height);
            } catch (OutOfMemoryError ex) {
                Logger.log("OutOfMemoryError", "postFile,cameraBitmap 1");
            }
            if (cameraBitmap == null) {// 如果上一步压缩出现了OOM，则重新压缩
                options.inSampleSize = ImageUtils.calculateInSampleSize(options, 800, 600);
                // Sample sizes outside 1..39 are reset to 1, so that retry decodes at full size.
                if (options.inSampleSize <= 0 || options.inSampleSize >= 40) {
                    options.inSampleSize = 1;
                }
                try {
                    options.inJustDecodeBounds = false;// 解码图片
                    cameraBitmap = BitmapFactory.decodeFile(localPath, options);
                } catch (OutOfMemoryError ex) {// 依旧出现OOM，放弃压缩处理，直接返回原图
                    return localPath;
                }
            }
            // saveImageFile appends ".jpg", so the output name is the current milliseconds
            // followed by "as.jpg".
            String tmpPath = ImageUtils.saveImageFile(sourceFile, cameraBitmap,
                    System.currentTimeMillis() + "as");
            if (tmpPath != null) {
                return tmpPath;
            } else {
                Logger.log("OutOfMemoryError", "postFile,cameraBitmap 3");
            }
        } catch (Exception e) {
            Logger.log("OutOfMemoryError", "postFile,cameraBitmap 4");
        } finally {
            if (cameraBitmap != null && !cameraBitmap.isRecycled()) {
                cameraBitmap.recycle();
            }
        }
        return localPath;
    }

    /**
     * Decodes the whole file at full size, then makes a filtered copy scaled by 1/scale. width and
     * height must match the decoded size, because createBitmap takes exactly that region. Returns
     * null when the decode gives null or an exception is thrown.
     */
    protected static Bitmap decodeScaledBitmap(String localPath, float scale,
                                               int width, int height) {
        try {
            Matrix matrix = new Matrix();
            float scaleFloat = 1 / scale;
            matrix.postScale(scaleFloat, scaleFloat);
            Bitmap sourceBitmap = null;
            try {
                sourceBitmap = BitmapFactory.decodeFile(localPath);
            } catch (Exception ex) {
                Logger.log("OutOfMemoryError", "postFile,sourcebitmap failed");
            }
            if (sourceBitmap == null) {
                return null;
            }
            Bitmap destBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
                    width, height, matrix, true);
            return destBitmap;
        } catch (Exception ex) {
            Logger.log("OutOfMemoryError", "postFile,cameraBitmap 4");
            return null;
        }

    }

    /**
     * @param type   图片定向类型
     * @param width  原图片宽
     * @param height 原图片高
     */
    public static float computeScale(int type, int width, int height) {
        // size is the shorter side for types 1 and 2 and the longer side for type 0. Type 10
        // leaves size at 0, so the scale stays 1. For example, a longer side of 2000 falls in the
        // 1280..2560 band and gives 2000/1280 = 1.5625.
        float size = 0.0F;
        float scale = 1.0F;

        switch (type) {
            case 10:
                //不压缩
                break;
            case 1:
            case 2:
                if (width >= height) {
                    size = height;
                } else {
                    size = width;
                }
                break;
            case 0:
                if (width >= height) {
                    size = width;
                } else {
                    size = height;
                }
                break;
        }
        if ((size > 960.0F) && (size <= 1280.0F)) {
            scale = size / 960.0F;
        } else if ((size > 1280.0F) && (size <= 2560.0F)) {
            scale = size / 1280.0F;
        } else if (size > 2560.0F) {
            scale = size / 1600.0F;
        }
        return scale;
    }

    /***
     * 查找图像定向类型
     *
     * @param width  宽
     * @param height 高
     * @return type
     */
    public static int orientationType(int width, int height) {
        // Ratios above 3 mark long strips. A tall strip is VERTICAL only when its width exceeds
        // 960, and a wide strip is HORIZONTAL only when its height exceeds 960; otherwise it is
        // NOTHING. All other shapes are MIDSQUARE. For example, 1000x4000 has ratio 4 and width
        // 1000, so it is VERTICAL, and computeScale then uses 1000/960.
        final int HORIZONTAL = 2;
        final int VERTICAL = 1;
        final int MIDSQUARE = 0;
        final int NOTHING = 10;
        int type;
        if ((float) height / (float) width > 3.0F) {
            if (width > 960) {
                type = VERTICAL;// 纵向图像
            } else {
                type = NOTHING;
            }
        } else if ((float) width / (float) height > 3.0F) {
            if (height > 960) {
                type = HORIZONTAL;// 横向图像
            } else {
                type = NOTHING;
            }
        } else {
            type = MIDSQUARE;// 中正方形图像
        }
        return type;
    }
}
