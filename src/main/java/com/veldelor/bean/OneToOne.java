/*
 * Carries one row of a one-to-one listing with price, course, subject, phase and user details, all
 * held as strings, plus a boolean flag that marks a heading row. Counts and scores such as total,
 * answerTotal and score stay text, so callers must parse them before arithmetic. The title text
 * and the heading flag share the setter name setTitle and are told apart only by argument type.
 */
package com.veldelor.bean;

public class OneToOne {
	private String price;
	private String title;
	private boolean isTitle; // a row that heads its subject
	private String courseId;
	private String subjectId;
	private String phaseName;
	private String subjectName;
	private String total;
	private String itemTotal;
	private String headImg;
	private String userId;
	private String uname;
	private String brief;
	private String score;
	private String answerLongTime;
	private String answerTotal;
	private String friendTotal;
	/**
	 * Held as text rather than a boolean, so its values are whatever the caller stores.
	 */
	private String onLineStatus;
	private String friendId;

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Reads the heading flag, not the title text; getTitle returns the text.
	 */
	public boolean isTitle() {
		return isTitle;
	}

	/**
	 * Overloads setTitle(String): a boolean argument sets the flag and a String sets the text.
	 * setTitle(null) resolves to the String version, because a primitive boolean can't be null.
	 */
	public void setTitle(boolean isTitle) {
		this.isTitle = isTitle;
	}

	public String getCourseId() {
		return courseId;
	}

	public void setCourseId(String courseId) {
		this.courseId = courseId;
	}

	public String getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(String subjectId) {
		this.subjectId = subjectId;
	}

	public String getPhaseName() {
		return phaseName;
	}

	public void setPhaseName(String phaseName) {
		this.phaseName = phaseName;
	}

	public String getSubjectName() {
		return subjectName;
	}

	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public String getItemTotal() {
		return itemTotal;
	}

	public void setItemTotal(String itemTotal) {
		this.itemTotal = itemTotal;
	}

	public String getHeadImg() {
		return headImg;
	}

	public void setHeadImg(String headImg) {
		this.headImg = headImg;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUname() {
		return uname;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}

	public String getBrief() {
		return brief;
	}

	public void setBrief(String brief) {
		this.brief = brief;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getAnswerLongTime() {
		return answerLongTime;
	}

	public void setAnswerLongTime(String answerLongTime) {
		this.answerLongTime = answerLongTime;
	}

	public String getAnswerTotal() {
		return answerTotal;
	}

	public void setAnswerTotal(String answerTotal) {
		this.answerTotal = answerTotal;
	}

	public String getFriendTotal() {
		return friendTotal;
	}

	public void setFriendTotal(String friendTotal) {
		this.friendTotal = friendTotal;
	}

	public String getOnLineStatus() {
		return onLineStatus;
	}

	public void setOnLineStatus(String onLineStatus) {
		this.onLineStatus = onLineStatus;
	}

	public void setFriendId(String friendId) {
		this.friendId = friendId;
	}
}
