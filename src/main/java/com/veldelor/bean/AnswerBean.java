/*
 * Holds either a question or one of its replies, with separate fields for each.
 * ProblemDetailsActivity reads the question fields to build its header. While parsing replies, it
 * fills the reply fields (id, name, time, text and two bitmaps) and then hands the list of beans
 * to ProblemAdapter.
 */
package com.veldelor.bean;

import android.graphics.Bitmap;
import org.json.JSONArray;

public class AnswerBean {
	private String id;
	/**
	 * ProblemDetailsActivity parses this with Long.parseLong, so it must hold a plain integer
	 * string.
	 */
	private String createDate;
	private String className;
	private String problemId;
	/**
	 * Null means the question has no image; the details screen then loads nothing and adds no
	 * click listener.
	 */
	private String problemUrl;
	private String problemContext;
	private String answerUser;
	private String userHeadUrl;
	private String grade;
	/**
	 * Its length is the reply count in the details header, so it must be set before that screen
	 * opens.
	 */
	private JSONArray reply;
	private Bitmap problemBitmap;
	private Bitmap userHeadBitmap;
	private String answerName;
	/**
	 * Copied as-is from a reply's replyDate.
	 */
	private String time;
	private String context;
	/**
	 * Downloaded from the prefixed headUrl; stays null when the reply has no avatar.
	 */
	private Bitmap answerUserBitmap;
	/**
	 * Stays null when the reply has no url.
	 */
	private Bitmap answerBitmap;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getProblemId() {
		return problemId;
	}

	public void setProblemId(String problemId) {
		this.problemId = problemId;
	}

	public String getProblemUrl() {
		return problemUrl;
	}

	public void setProblemUrl(String problemUrl) {
		this.problemUrl = problemUrl;
	}

	public String getProblemContext() {
		return problemContext;
	}

	public void setProblemContext(String problemContext) {
		this.problemContext = problemContext;
	}

	public String getAnswerUser() {
		return answerUser;
	}

	public void setAnswerUser(String answerUser) {
		this.answerUser = answerUser;
	}

	public String getUserHeadUrl() {
		return userHeadUrl;
	}

	public void setUserHeadUrl(String userHeadUrl) {
		this.userHeadUrl = userHeadUrl;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public JSONArray getReply() {
		return reply;
	}

	public void setReply(JSONArray reply) {
		this.reply = reply;
	}

	public void setProblemBitmap(Bitmap problemBitmap) {
		this.problemBitmap = problemBitmap;
	}

	public void setUserHeadBitmap(Bitmap userHeadBitmap) {
		this.userHeadBitmap = userHeadBitmap;
	}

	public String getAnswerName() {
		return answerName;
	}

	public void setAnswerName(String answerName) {
		this.answerName = answerName;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public Bitmap getAnswerUserBitmap() {
		return answerUserBitmap;
	}

	public void setAnswerUserBitmap(Bitmap answerUserBitmap) {
		this.answerUserBitmap = answerUserBitmap;
	}

	public Bitmap getAnswerBitmap() {
		return answerBitmap;
	}

	public void setAnswerBitmap(Bitmap answerBitmap) {
		this.answerBitmap = answerBitmap;
	}
}
