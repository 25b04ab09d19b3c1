package com.veldelor.utils;

import java.util.Arrays;
import java.util.Vector;

public class GetAllMp4FileUtil {

	public static Vector<String> GetVideoAll(String dir) {
		return GetVideoFileName(dir);
	}

	/** Names of the .mp4 files in dir, sorted (names start with their date); empty if none. */
	public static Vector<String> GetVideoFileName(String dir) {
		Vector<String> names = new Vector<String>();
		String[] files = new java.io.File(dir).list();
		if (files != null) {
			Arrays.sort(files);
			for (String name : files) {
				if (name.toLowerCase().endsWith(".mp4"))
					names.add(name);
			}
		}
		return names;
	}
}
