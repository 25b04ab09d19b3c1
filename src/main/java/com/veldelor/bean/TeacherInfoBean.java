/*
 * Holds one teacher's course listing as a plain mutable record: course, teacher and phase ids,
 * name, class, price and start value, all kept as strings, plus a decoded head image and the URL
 * it can come from. Each getter returns exactly what its setter last stored, with no parsing or
 * checks, and every field is null until set.
 */
package com.veldelor.bean;

import android.graphics.Bitmap;

public class TeacherInfoBean {
	private String courseId;
	private String teacherName;
	private String teacherId;
	private String teacherClass;
	/**
	 * Holds an already decoded image in memory, kept apart from headImgUrl; setting one does not
	 * update the other.
	 */
	private Bitmap teacherHead;
	/**
	 * Kept as text, so any numeric use needs the caller to parse it.
	 */
	private String subjectPrice;
	private String headImgUrl;
	private String phaseId;
	private String onLineStart;
	

	
	public String getOnLineStart() {
		return onLineStart;
	}

	public void setOnLineStart(String onLineStart) {
		this.onLineStart = onLineStart;
	}

	public String getPhaseId() {
		return phaseId;
	}

	public void setPhaseId(String phaseId) {
		this.phaseId = phaseId;
	}

	public String getCourseId() {
		return courseId;
	}

	public void setCourseId(String courseId) {
		this.courseId = courseId;
	}

	public String getTeacherName() {
		return teacherName;
	}

	public void setTeacherName(String teacherName) {
		this.teacherName = teacherName;
	}

	public String getTeacherId() {
		return teacherId;
	}

	public void setTeacherId(String teacherId) {
		this.teacherId = teacherId;
	}

	public String getTeacherClass() {
		return teacherClass;
	}

	public void setTeacherClass(String teacherClass) {
		this.teacherClass = teacherClass;
	}

	public Bitmap getTeacherHead() {
		return teacherHead;
	}

	public void setTeacherHead(Bitmap teacherHead) {
		this.teacherHead = teacherHead;
	}

	public String getSubjectPrice() {
		return subjectPrice;
	}

	public void setSubjectPrice(String subjectPrice) {
		this.subjectPrice = subjectPrice;
	}

	public String getHeadImgUrl() {
		return headImgUrl;
	}

	public void setHeadImgUrl(String headImgUrl) {
		this.headImgUrl = headImgUrl;
	}
	
	
}
