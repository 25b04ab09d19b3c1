/*
 * Holds a live-course evaluation: content, name and uid as strings plus an int role. Unlike the
 * strings, which start null, role reads 0 until setRole is called.
 */
package com.veldelor.bean;

public class LiveCourseEvaluate {
	private String content;
	private String name;
	private String uid;
	private int role;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}
}
