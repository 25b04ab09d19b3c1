package com.veldelor.common;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Stack;

/** The stack of open activities. */
public class ScreenStopManager {
	private static ScreenStopManager instance;
	private final Stack<Activity> activities = new Stack<Activity>();

	public static synchronized ScreenStopManager getScreenStopManager() {
		if (instance == null)
			instance = new ScreenStopManager();
		return instance;
	}

	public void pushActivity(Activity activity) {
		activities.push(activity);
	}

	/** Finishes the activity (if it isn't already) and takes it off the stack. */
	public void popActivity(Activity activity) {
		if (activity != null) {
			activities.remove(activity);
			if (!activity.isFinishing())
				activity.finish();
		}
	}

	public Activity currentActivity() {
		return activities.isEmpty() ? null : activities.lastElement();
	}

	/** Finishes every activity but those of class cls (back to it). */
	public void popAllActivityExceptOne(Class<?> cls) {
		for (Activity a : new ArrayList<Activity>(activities)) {
			if (!a.getClass().equals(cls))
				popActivity(a);
		}
	}

	/** Logout and exit: back to the screen of class cls (the login screen), opened if none is open. */
	public void popAllActivityExceptOne2(Class<?> cls) {
		Activity current = currentActivity();
		boolean open = false;
		for (Activity a : activities)
			open |= a.getClass().equals(cls);
		if (!open && current != null)
			current.startActivity(new Intent(current, cls));
		popAllActivityExceptOne(cls);
	}
}
