package com.veldelor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.veldelor.camera.util.ImageUtil;

import java.io.ByteArrayOutputStream;

public class BitMapUtils {

	/** A local picture, turned by degree. */
	public static Bitmap getLoacalBitmapFromPath(String path, Context context, int degree) {
		Bitmap bmp = BitmapUtil.imgToBitmap2(path);
		if (bmp != null && degree != 0)
			bmp = ImageUtil.getRotateBitmap(bmp, degree);
		return bmp;
	}

	/** Re-encodes bmp as JPEG, lowering the quality until it takes 100 KB at most. */
	public static Bitmap compressBitmap(Bitmap bmp, Context context) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 100;
		bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
		while (out.size() > 100 * 1024 && quality > 10) {
			out.reset();
			quality -= 10;
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		return BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
	}
}
