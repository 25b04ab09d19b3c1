/*
 * Owns at most one ProgressDialog. createLoading replaces any current one, show and hide toggle
 * it, and dismiss drops it, so later calls do nothing until createLoading runs again.
 */
package com.veldelor.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A loading dialog. Every call may come from a worker thread: it runs on the main looper.
 */
public class CommonLoading {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ProgressDialog dialog;

	public void createLoading(final Context context, final String message) {
		onMain(new Runnable() {
			public void run() {
				if (dialog != null)
					dialog.dismiss();
				dialog = new ProgressDialog(context);
				dialog.setMessage(message);
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
				dialog.show();
			}
		});
	}

	public void show() {
		onMain(new Runnable() {
			public void run() {
				if (dialog != null)
					dialog.show();
			}
		});
	}

	public void hide() {
		onMain(new Runnable() {
			public void run() {
				if (dialog != null)
					dialog.hide();
			}
		});
	}

	public void dismiss() {
		onMain(new Runnable() {
			public void run() {
				if (dialog != null)
					dialog.dismiss();
				// Cleared so that show, hide and setCancelable become no-ops after dismiss.
				dialog = null;
			}
		});
	}

	public void setCancelable(final boolean cancelable) {
		onMain(new Runnable() {
			public void run() {
				if (dialog != null)
					dialog.setCancelable(cancelable);
			}
		});
	}

	/**
	 * On the main thread the action runs at once; from other threads it is posted, so it runs
	 * later but in the order it was posted.
	 */
	private void onMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			handler.post(r);
	}
}
