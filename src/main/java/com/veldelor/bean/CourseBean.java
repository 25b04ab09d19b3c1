/*
 * Holds a course's id and name, its list of CoursePhase entries, and id, name and price fields for
 * a child entry of the course.
 */
package com.veldelor.bean;

import java.util.List;

public class CourseBean {
	private String courseId;
	private String courseName;
	/**
	 * Stored and returned as the same reference, so changes made through either side show up in
	 * both.
	 */
	private List<CoursePhase> coursePhases;
	private String courseChildId;
	private String courseChildName;
	private String courseChildPrice;

	public String getCourseId() {
		return courseId;
	}

	public void setCourseId(String courseId) {
		this.courseId = courseId;
	}

	public String getCourseName() {
		return courseName;
	}

	public void setCourseName(String courseName) {
		this.courseName = courseName;
	}

	public List<CoursePhase> getCoursePhases() {
		return coursePhases;
	}

	public void setCoursePhases(List<CoursePhase> coursePhases) {
		this.coursePhases = coursePhases;
	}

	public String getCourseChildId() {
		return courseChildId;
	}

	public void setCourseChildId(String courseChildId) {
		this.courseChildId = courseChildId;
	}

	public String getCourseChildName() {
		return courseChildName;
	}

	public void setCourseChildName(String courseChildName) {
		this.courseChildName = courseChildName;
	}

	public void setCourseChildPrice(String courseChildPrice) {
		this.courseChildPrice = courseChildPrice;
	}
}
