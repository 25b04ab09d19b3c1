/*
 * Shows text as a short toast; call it from a thread that has a Looper.
 */
package com.veldelor.common;

import android.content.Context;
import android.widget.Toast;

public class ToastWidget {

	public static void show(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
