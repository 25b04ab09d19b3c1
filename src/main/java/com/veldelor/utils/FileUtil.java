package com.veldelor.utils;

import java.io.File;
import java.io.FileOutputStream;

public class FileUtil {

	/** Appends text (UTF-8) to the file, making its folder if needed. */
	public static void writeFile(String path, String text) {
		try {
			File file = new File(path);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file, true);
			out.write(text.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
