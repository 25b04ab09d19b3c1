/*
 * Holds one evaluation as four strings: date, score, content and name. Every field starts null and
 * changes only through its setter; the score stays text, so callers parse it before doing
 * arithmetic.
 */
package com.veldelor.bean;

public class Evaluate {
	private String date;
	private String score;
	private String content;
	private String name;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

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
}
