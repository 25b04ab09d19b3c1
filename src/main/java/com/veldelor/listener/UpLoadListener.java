package com.veldelor.listener;

import android.app.Dialog;

/** null: the update was confirmed; the dialog: it was cancelled. */
public interface UpLoadListener {
	void refreshActivity(Dialog dialog);
}
