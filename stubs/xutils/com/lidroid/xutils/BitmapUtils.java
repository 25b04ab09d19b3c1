/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: only what this app calls.
 * It loads an image from an http URL or a file path off the UI thread and shows it in an
 * ImageView, or as the background of another view; the default images stand in meanwhile and
 * on failure.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtils {
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int loadingImage;
	private int loadFailedImage;

	public BitmapUtils(Context context) {
		this.context = context;
	}

	public void configDefaultLoadingImage(int resId) {
		loadingImage = resId;
	}

	public void configDefaultLoadFailedImage(int resId) {
		loadFailedImage = resId;
	}

	public void display(final View view, final String uri) {
		show(view, null, loadingImage);
		new Thread() {
			public void run() {
				final Bitmap bitmap = load(uri);
				handler.post(new Runnable() {
					public void run() {
						show(view, bitmap, loadFailedImage);
					}
				});
			}
		}.start();
	}

	private static Bitmap load(String uri) {
		if (uri == null) {
			return null;
		}
		if (!uri.startsWith("http")) {
			return BitmapFactory.decodeFile(uri);
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream in = conn.getInputStream();
				return BitmapFactory.decodeStream(in);
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}

	private void show(View view, Bitmap bitmap, int defaultRes) {
		if (bitmap == null && defaultRes == 0) {
			return;
		}
		if (view instanceof ImageView) {
			if (bitmap != null) {
				((ImageView) view).setImageBitmap(bitmap);
			} else {
				((ImageView) view).setImageResource(defaultRes);
			}
		} else if (bitmap != null) {
			view.setBackground(new BitmapDrawable(context.getResources(), bitmap));
		} else {
			view.setBackgroundResource(defaultRes);
		}
	}
}
