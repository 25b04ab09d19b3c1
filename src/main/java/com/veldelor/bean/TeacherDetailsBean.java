/*
 * Describes a teacher profile: a head-image Bitmap, plus visitor and collection counts, date, id,
 * name, main business, description and credit, all as strings. Only visitorsNumber,
 * collectionNumber and mainBusiness have setters; the others are only read here.
 */
package com.veldelor.bean;

import android.graphics.Bitmap;

public class TeacherDetailsBean {
	/**
	 * Holds a decoded Bitmap, so each instance keeps that image's pixel memory alive while it is
	 * referenced.
	 */
	private Bitmap teacherHead;
	private String visitorsNumber;
	private String collectionNumber;
	private String date;
	private String teacherId;
	private String teacherName;
	private String mainBusiness;
	private String infoDescription;
	private String teacherCredit;

	public Bitmap getTeacherHead() {
		return teacherHead;
	}

	public String getVisitorsNumber() {
		return visitorsNumber;
	}

	public void setVisitorsNumber(String visitorsNumber) {
		this.visitorsNumber = visitorsNumber;
	}

	public String getCollectionNumber() {
		return collectionNumber;
	}

	public void setCollectionNumber(String collectionNumber) {
		this.collectionNumber = collectionNumber;
	}

	public String getDate() {
		return date;
	}

	public String getTeacherId() {
		return teacherId;
	}

	public String getTeacherName() {
		return teacherName;
	}

	public String getMainBusiness() {
		return mainBusiness;
	}

	public void setMainBusiness(String mainBusiness) {
		this.mainBusiness = mainBusiness;
	}

	public String getInfoDescription() {
		return infoDescription;
	}

	public String getTeacherCredit() {
		return teacherCredit;
	}
}
