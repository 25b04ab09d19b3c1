package com.veldelor.uri;

import android.graphics.Bitmap;

import com.veldelor.utils.BitmapUtil;

public class ExpressionUtil {

	/** The picture at path scaled to w x h; null if it can't be read. */
	public static Bitmap convertToBitmap(String path, int w, int h) {
		Bitmap bmp = BitmapUtil.imgToBitmap2(path);
		if (bmp == null || w <= 0 || h <= 0)
			return bmp;
		return Bitmap.createScaledBitmap(bmp, w, h, true);
	}
}
