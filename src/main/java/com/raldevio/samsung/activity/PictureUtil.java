/*
 * Decodes an image file at reduced size in two passes: first only its bounds, then its pixels with
 * a sample size chosen from those bounds.
 */
package com.raldevio.samsung.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class PictureUtil {
	/**
	 * 按路径读取图片，缩小到约 480x800 以便上传
	 */
	public static Bitmap getSmallBitmap(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		int heightRatio = Math.round(options.outHeight / 800f);
		int widthRatio = Math.round(options.outWidth / 480f);
		// Example: 2400x3200 gives ratios 5 and 4, so the sample is 4 and the result is 600x800.
		// The max with 1 leaves small images unscaled.
		options.inSampleSize = Math.max(1, Math.min(heightRatio, widthRatio));
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}
}
