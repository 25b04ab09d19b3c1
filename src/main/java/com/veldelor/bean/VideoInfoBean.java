/*
 * Holds one video's name, creation date, thumbnail URL and video URL as strings, with a getter and
 * setter for each. The date stays text, and every field reads null until its setter is called.
 */
package com.veldelor.bean;

public class VideoInfoBean {
	private String videoName;
	private String videoCreateDate;
	private String videoImgUrl;
	private String videoUrl;

	public String getVideoName() {
		return videoName;
	}

	public String getVideoCreateDate() {
		return videoCreateDate;
	}

	public String getVideoImgUrl() {
		return videoImgUrl;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}

	public void setVideoCreateDate(String videoCreateDate) {
		this.videoCreateDate = videoCreateDate;
	}

	public void setVideoImgUrl(String videoImgUrl) {
		this.videoImgUrl = videoImgUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}
}
