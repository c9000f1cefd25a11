package com.dormevex.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataImporter {

	/**
	 * Copies src over dst and keeps src's modification time. Returns false when it fails.
	 */
	public static boolean copyFile(File src, File dst) {
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} catch (IOException e) {
			return false;
		}
		dst.setLastModified(src.lastModified());
		return true;
	}
}
