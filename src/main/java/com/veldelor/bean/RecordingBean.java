/*
 * Holds one recording's date, URL, student name and teacher name as strings. The date is kept as
 * text, so ordering recordings needs parsing first; every field is null until its setter runs.
 */
package com.veldelor.bean;

public class RecordingBean {
	private String recordingDate;
	private String recordingUrl;
	private String studentName;
	private String teacherName;

	public String getRecordingDate() {
		return recordingDate;
	}

	public void setRecordingDate(String recordingDate) {
		this.recordingDate = recordingDate;
	}

	public String getRecordingUrl() {
		return recordingUrl;
	}

	public void setRecordingUrl(String recordingUrl) {
		this.recordingUrl = recordingUrl;
	}

	public String getStudentName() {
		return studentName;
	}

	public void setStudentName(String studentName) {
		this.studentName = studentName;
	}

	public String getTeacherName() {
		return teacherName;
	}

	public void setTeacherName(String teacherName) {
		this.teacherName = teacherName;
	}
}
