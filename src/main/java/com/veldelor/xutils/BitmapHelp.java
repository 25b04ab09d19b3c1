package com.veldelor.xutils;

import android.content.Context;

import com.lidroid.xutils.BitmapUtils;

/** One image loader for the whole app. */
public class BitmapHelp {
	private static BitmapUtils bitmapUtils;

	public static synchronized BitmapUtils getBitmapUtils(Context context) {
		if (bitmapUtils == null)
			bitmapUtils = new BitmapUtils(context.getApplicationContext());
		return bitmapUtils;
	}
}
