package com.veldelor.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class ChangeCircularBitmap {

	/** The centre of bmp cut to a circle (transparent corners); null for null. */
	public static Bitmap changeToCircularBmp(Bitmap bmp) {
		if (bmp == null)
			return null;
		int size = Math.min(bmp.getWidth(), bmp.getHeight());
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bmp, (size - bmp.getWidth()) / 2f, (size - bmp.getHeight()) / 2f, paint);
		return out;
	}
}
