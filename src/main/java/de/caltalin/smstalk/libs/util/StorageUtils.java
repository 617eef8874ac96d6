package de.caltalin.smstalk.libs.util;

import android.os.Environment;

import java.io.File;

public class StorageUtils {

	/**
	 * Checks an absolute path as given; returns a boxed Boolean.
	 */
	public static Boolean fileExists(String path) {
		return new File(path).exists();
	}

	public static Boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		// MEDIA_MOUNTED means mounted with read and write access; read-only or absent storage
		// gives false.
		return state.equals(Environment.MEDIA_MOUNTED);
	}
}
