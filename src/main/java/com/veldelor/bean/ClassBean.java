/*
 * A class id and its display name, exposed through getters only.
 */
package com.veldelor.bean;

public class ClassBean {
	private String classId;
	private String className;

	public String getClassId() {
		return classId;
	}

	public String getClassName() {
		return className;
	}
}
