package com.caltavel.util;

import java.io.File;

public class FileHelper {

	/**
	 * The length of a file, or the total length of the files in a folder.
	 */
	public static long calculateFileSize(File f) {
		File[] files = f.listFiles();
		if (files == null) {
			return f.length();
		}
		long size = 0;
		for (int i = 0; i < files.length; i++) {
			size += calculateFileSize(files[i]);
		}
		return size;
	}
}
