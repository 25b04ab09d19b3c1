package com.veldelor.video.show;

import java.io.Serializable;

public class VideoShowInfo implements Serializable {
	private String id;
	private String titel;
	private String joinNum;
	private String endTime;
	private String image;
	private String price;
	private String startTime;
	private String studentsNum;
	private String teacherId;
	private String teacherName;
	private String describe;
	private String teacherBrief;
	private String teacherHead;
	private int lessonstate;
	private int friendTotal;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitel() {
		return titel;
	}

	public void setTitel(String titel) {
		this.titel = titel;
	}

	public String getJoinNum() {
		return joinNum;
	}

	public void setJoinNum(String joinNum) {
		this.joinNum = joinNum;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setStudentsNum(String studentsNum) {
		this.studentsNum = studentsNum;
	}

	public String getTeacherId() {
		return teacherId;
	}

	public void setTeacherId(String teacherId) {
		this.teacherId = teacherId;
	}

	public String getTeacherName() {
		return teacherName;
	}

	public void setTeacherName(String teacherName) {
		this.teacherName = teacherName;
	}

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public String getTeacherBrief() {
		return teacherBrief;
	}

	public void setTeacherBrief(String teacherBrief) {
		this.teacherBrief = teacherBrief;
	}

	public String getTeacherHead() {
		return teacherHead;
	}

	public void setTeacherHead(String teacherHead) {
		this.teacherHead = teacherHead;
	}

	public int getLessonstate() {
		return lessonstate;
	}

	public void setLessonstate(int lessonstate) {
		this.lessonstate = lessonstate;
	}

	public int getFriendTotal() {
		return friendTotal;
	}

	public void setFriendTotal(int friendTotal) {
		this.friendTotal = friendTotal;
	}
}
