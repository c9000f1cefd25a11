/*
 * STAND-IN for the Dropbox service, which is not rebuilt here. There is no network: the remote
 * store is a folder on this machine, its path a setting (default: the app's files folder +
 * "/dropbox"). Linking is a stand-in sign-in that always succeeds and only stores a flag.
 * Remote paths are "/folder/name" below that folder. A file keeps its modification time both
 * ways, as the service keeps a client's modification time.
 */
package com.dormevex.dropbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DbxClient {
	private static final String PREF_LINKED = "DbxClient_Linked";
	private static final String PREF_REMOTE_DIR = "DbxClient_RemoteDir";

	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean isLinked(Context context) {
		return getPrefs(context).getBoolean(PREF_LINKED, false);
	}

	/** The stand-in sign-in: it succeeds at once. */
	public static void link(Context context) {
		getPrefs(context).edit().putBoolean(PREF_LINKED, true).commit();
	}

	public static void unlink(Context context) {
		getPrefs(context).edit().putBoolean(PREF_LINKED, false).commit();
	}

	public static String getRemoteDir(Context context) {
		return getPrefs(context).getString(PREF_REMOTE_DIR,
				new File(context.getFilesDir(), "dropbox").getPath());
	}

	public static void setRemoteDir(Context context, String dir) {
		getPrefs(context).edit().putString(PREF_REMOTE_DIR, dir).commit();
	}

	/** The remote file's modification time, or 0 when it does not exist. */
	public static long getModified(Context context, String remotePath) {
		File file = new File(getRemoteDir(context), remotePath);
		return file.isFile() ? file.lastModified() : 0;
	}

	public static void download(Context context, String remotePath, File local)
			throws IOException {
		copy(new File(getRemoteDir(context), remotePath), local);
	}

	public static void upload(Context context, File local, String remotePath)
			throws IOException {
		copy(local, new File(getRemoteDir(context), remotePath));
	}

	public static void delete(Context context, String remotePath) {
		new File(getRemoteDir(context), remotePath).delete();
	}

	/** Copies through a temporary file, so the target is either whole or untouched. */
	private static void copy(File src, File dst) throws IOException {
		File dir = dst.getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot make " + dir);
		}
		File tmp = new File(dst.getPath() + ".part");
		try (InputStream in = new FileInputStream(src);
				OutputStream out = new FileOutputStream(tmp)) {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
		tmp.setLastModified(src.lastModified());
		if (!tmp.renameTo(dst)) {
			tmp.delete();
			throw new IOException("cannot write " + dst);
		}
	}
}
