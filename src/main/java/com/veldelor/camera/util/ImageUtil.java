/*
 * Rotates a bitmap by a Matrix into a new, filtered bitmap; at 90 degrees, width and height swap.
 */
package com.veldelor.camera.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ImageUtil {

	/** bmp turned by degrees (clockwise). */
	public static Bitmap getRotateBitmap(Bitmap bmp, float degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
	}
}
