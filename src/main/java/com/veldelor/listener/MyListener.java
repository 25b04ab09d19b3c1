/*
 * Callback that refreshes an activity given a string tag and an int choice.
 */
package com.veldelor.listener;

public interface MyListener {
	void refreshActivity(String tag, int choice);
}
