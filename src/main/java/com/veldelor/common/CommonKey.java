/*
 * Defines Intent extra key names shared between screens for image data.
 */
package com.veldelor.common;

public class CommonKey {
	public static final String IMAGE_URI = "image_uri";//图片的uri
	public static final String IMAGE_PATH="image_path";//图片的path
}
