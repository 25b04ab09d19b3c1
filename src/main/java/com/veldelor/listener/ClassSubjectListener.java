/*
 * Callback that receives a class id and a course id to refresh its activity.
 */
package com.veldelor.listener;

public interface ClassSubjectListener {
	void refreshActivity(String classId, String courseId);
}
