/*
 * Holds a user's profile as a mutable record: name, id, province, evaluation text, remaining-time
 * text, a decoded head image and its URL. It implements Serializable with a fixed
 * serialVersionUID, and its getters return stored values unchanged, null until set.
 */
package com.veldelor.bean;

import android.graphics.Bitmap;

import java.io.Serializable;

public class UserInfoBean implements Serializable {
	/**
	 * Fixed explicitly so that adding or changing members does not alter the id Java would
	 * otherwise compute from the class shape.
	 */
	private static final long serialVersionUID = -4254106522598154527L;
	private String userName;
	private String userId;
	private String userInTheProvince;
	private Bitmap userHeadBtmp;
	private String userEvaluateInfo;
	private String userSurplusTime;
	private String headUrl;
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserInTheProvince() {
		return userInTheProvince;
	}
	public void setUserInTheProvince(String userInTheProvince) {
		this.userInTheProvince = userInTheProvince;
	}
	public Bitmap getUserHeadBtmp() {
		return userHeadBtmp;
	}
	public void setUserHeadBtmp(Bitmap userHeadBtmp) {
		this.userHeadBtmp = userHeadBtmp;
	}
	public String getUserEvaluateInfo() {
		return userEvaluateInfo;
	}
	public void setUserEvaluateInfo(String userEvaluateInfo) {
		this.userEvaluateInfo = userEvaluateInfo;
	}
	public String getUserSurplusTime() {
		return userSurplusTime;
	}
	public void setUserSurplusTime(String userSurplusTime) {
		this.userSurplusTime = userSurplusTime;
	}
	public String getHeadUrl() {
		return headUrl;
	}
	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}
	
	
	
	
	
}
