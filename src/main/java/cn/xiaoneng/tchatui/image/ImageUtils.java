/*
 * Writes bitmaps as JPEGs into the configured picture directories, reads EXIF orientation and
 * rotates to match, computes decode sample sizes, and builds cached thumbnails. saveImageFile and
 * saveBitmap share one encode loop that starts at quality 80 and drops by 10 each pass until
 * length/1024 is no more than 100. The result is written to the picture directory as tag + ".jpg".
 */
package cn.xiaoneng.tchatui.image;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import cn.xiaoneng.log.Logger;
import cn.xiaoneng.tchatui.uiutils.ConfigCache;

public class ImageUtils {
	/**
	 * Returns the written path, or null on any exception. The finally block recycles whichever
	 * bitmap was encoded: the caller's own bitmap when no rotation was needed, otherwise the
	 * rotated copy.
	 */
	public static String saveImageFile(File file, Bitmap bitmap, String tag) throws Exception{
		Bitmap cameraBitmap = bitmap;
		ByteArrayOutputStream os = null;
		FileOutputStream outStream = null;
		try{  	
			String picDirectory = ConfigCache.getConfig().get("xn_pic_dir");
			if (!new File(picDirectory).exists()) {
				new File(picDirectory).mkdirs();
			}			
			File real = new File(picDirectory, tag+".jpg");
			if (real.exists()) {
				real.delete();
			}
			int degree = getExifRotation(file.getAbsolutePath());
			if(degree != 0){
				Logger.log("旋转图片", "saveImg"); 
				cameraBitmap = rotateBitmap(cameraBitmap, degree);
			}
			os = new ByteArrayOutputStream();
			int precent = 80;
			cameraBitmap.compress(CompressFormat.JPEG, precent, os);
			// Example: 250 KB at quality 80 triggers a re-encode at 70, then at 60, and so on,
			// until the byte count divided by 1024 is 100 or less.
			while(os.toByteArray().length/1024 > 100){
				os.reset();
				precent = precent - 10;
				cameraBitmap.compress(CompressFormat.JPEG, precent, os);
			}
			outStream = new FileOutputStream(real);
			outStream.write(os.toByteArray());
			outStream.flush();
			return real.getAbsolutePath();
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			try {
				if(cameraBitmap!=null&&!cameraBitmap.isRecycled()){
					cameraBitmap.recycle();
				}
				if(os != null)
					os.close();
				if(outStream != null)
					outStream.close();
			} catch (Exception e2) {}
		}
		return null;
	}

	/**
	 * Same encode-and-write steps as saveImageFile, but with no EXIF rotation, and the caller's
	 * bitmap is left unrecycled.
	 */
	public static String saveBitmap(Bitmap bitmap, String tag) throws Exception{
		ByteArrayOutputStream os = null;
		FileOutputStream outStream = null;
		try{  	
			String picDirectory = ConfigCache.getConfig().get("xn_pic_dir");
			if (!new File(picDirectory).exists()) {
				new File(picDirectory).mkdirs();
			}			
			File real = new File(picDirectory, tag+".jpg");
			if (real.exists()) {
				real.delete();
			}
			os = new ByteArrayOutputStream();
			int precent = 80;
			bitmap.compress(CompressFormat.JPEG, precent, os);
			while(os.toByteArray().length/1024 > 100){
				os.reset();
				precent = precent - 10;
				bitmap.compress(CompressFormat.JPEG, precent, os);
			}
			outStream = new FileOutputStream(real);
			outStream.write(os.toByteArray());
			outStream.flush();
			return real.getAbsolutePath();
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			try {
				if(os != null)
					os.close();
				if(outStream != null)
					outStream.close();
			} catch (Exception e2) {}
		}
		return null;
	}
	
	/**
	 * Converts the EXIF orientation tag to degrees. Mirrored or transposed orientations, a missing
	 * tag, and read errors all give 0.
	 */
	public static int getExifRotation(String imgPath) {

		try {
			ExifInterface exif = new ExifInterface(imgPath);
			int rotationParam = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (rotationParam) {
			case ExifInterface.ORIENTATION_NORMAL:
				return 0;
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
	}
	/**
	 * Returns a new rotated bitmap and leaves source as it is; returns null if allocation runs out
	 * of memory.
	 */
	public static Bitmap rotateBitmap(Bitmap source, int rotation) {
		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);
		Bitmap destBitmap = null;
		try {
			destBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
					source.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {
		}
		return destBitmap;
	}
	/**
	 * 计算压缩图片所用的采样率
	 * @param reqWidth  压缩标准的宽
	 * @param reqHeight 压缩标准的高
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight)
	{
		// Example: a 3000x1000 image with an 800x600 target gives heightRatio 2 and widthRatio 4,
		// so it starts at 2. Then 3,000,000 / 4 = 750,000 is not above 960,000, so the result
		// stays 2.
		int inSampleSize;
		// 源图片的高度和宽度
		final int height = options.outHeight;
		final int width = options.outWidth;
		// 如果源图片的尺寸大于要求的尺寸计算inSampleSize值
		if (height > reqHeight || width > reqWidth)	{
			// 计算出实际宽高和目标宽高的比率
			final int heightRatio = Math.round((float) height / reqHeight);
			final int widthRatio = Math.round((float) width / reqWidth);

			// 选择宽和高中最小的比率作为inSampleSize的值
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

			// 继续增大采样率，直到采样后的像素数不超过目标像素数的两倍
			float srcPixels = width * height;
			// Twice the target pixel count, for example 800 * 600 * 2 = 960,000.
			float dstPixels = reqWidth * reqHeight * 2;
			while(srcPixels / (inSampleSize * inSampleSize) > dstPixels){
				inSampleSize++;
			}
		}else{
			inSampleSize = 1;
		}
		return inSampleSize;
	}
	
	/**
	 * Returns a cached thumbnail path if one already exists, keyed by the source file's whole path
	 * (its "/" as "_"), so images with the same name in different folders get their own thumbnails.
	 */
	public static String createThumbnail(String sourceImage, int width){
		// A null or blank source path gives null before any directory is created.
		if(sourceImage == null || sourceImage.trim().length() == 0){
			return null;
		}
		String picThumbPath = ConfigCache.getConfig().get("xn_pic_thumb_dir");
		if (!new File(picThumbPath).exists()) {
			new File(picThumbPath).mkdirs();
		}			
		String tmpPath = "thumb_"+sourceImage.replace("/", "_");
		File real = new File(picThumbPath, tmpPath);
		if (real.exists()) {
			return real.getAbsolutePath();
		}	
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;    //获取图片的尺寸
		Bitmap bitMp = BitmapFactory.decodeFile(sourceImage, options);
		int destHeight = options.outHeight;
		int destWidth = options.outWidth;
		// The height keeps the source aspect ratio. For example, a 2000x1000 source at width 200
		// gives a height of 100, and both sample ratios are 10.
		int height = (int) (width * ((float) destHeight / destWidth));
		int sampleSize = destWidth / width;
		int sampleSizeh = destHeight / height;
		if (sampleSize > sampleSizeh) {
			sampleSize = sampleSizeh;
		}

		// Ratios below 1, as with a source smaller than the requested width, are clamped to 1.
		options.inSampleSize = sampleSize > 0 ? sampleSize : 1;
		options.inJustDecodeBounds = false;  //进行图片的按比例加载
	    bitMp = BitmapFactory.decodeFile(sourceImage, options);
	    // Center-crops to exactly width x height and recycles the decoded bitmap.
	    bitMp = ThumbnailUtils.extractThumbnail(bitMp, width, height,ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	    FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(real);
			// The source's EXIF orientation turns the thumbnail upright (the new thumbnail file has
			// none).
			int degree = ImageUtils.getExifRotation(sourceImage);
			if(degree != 0)
				bitMp = ImageUtils.rotateBitmap(bitMp, degree);
			// The path is returned only when compress reports success; otherwise the stream is
			// closed and execution falls through to the delete below.
			if(bitMp.compress(CompressFormat.JPEG, 80, outStream)){
				outStream.flush();
				outStream.close();
				return real.getAbsolutePath();
			}
			outStream.close();
		} catch (Exception e) {
			try {
				if(outStream != null)
					outStream.close();
			} catch (Exception e2) {}
		}
		// If compression or writing failed, the partial file is removed and null is returned.
		real.delete();
		return null;
	}
}
