/*
 * Builds the file paths for a ROM's battery save, clock (RTC) data, cheats, ten numbered save
 * states and the auto save state, each with a preview image where one exists. Every path starts
 * from EmuEngine.getROMSaveBasePath plus a fixed suffix. When redirection is on, the base path's
 * file name is moved into one of four folders under external storage, chosen by the DIR_ type. The
 * redirection flag is static and process-wide: it defaults to true, init() loads it from shared
 * preferences and creates the folders, and the set methods change both the stored value and the
 * flag. Public getters use the current flag, and the Internal variants take it as an argument so
 * both locations can be computed.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.dormevex.engine.EmuEngine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SaveFileName {

	public static final int DIR_SAVE = 0;
	public static final int DIR_STATE = 1;
	public static final int DIR_CHEAT = 2;
	public static final int DIR_AUTO_STATE = 3;

	/**
	 * Shared-preferences key that stores whether save files are redirected.
	 */
	private static final String PREF_REDIRECTDIR = "SaveFileName_RedirectDir";

	private static String mSaveDir =
		Environment.getExternalStorageDirectory() + "/Quillbyte/GBA/save/";
	private static String mStateDir =
		Environment.getExternalStorageDirectory() + "/Quillbyte/GBA/state/";
	private static String mCheatDir =
		Environment.getExternalStorageDirectory() + "/Quillbyte/GBA/cheat/";
	private static String mAutoStateDir =
		Environment.getExternalStorageDirectory() + "/Quillbyte/GBA/autostate/";

	/**
	 * Read by every public getter; it stays true until init() loads the stored choice.
	 */
	private static boolean mRedirectDir = true;

	public static ArrayList<String> createSaveFileList(String romPath) {
		return createSaveFileList(romPath, mRedirectDir);
	}

	/**
	 * Returns 25 paths in a fixed order: 5 single files, then a state and an image for each of
	 * slots 0 to 9. It is null only when romPath is null.
	 */
	public static ArrayList<String> createSaveFileList(String romPath, boolean redirectDir) {
		ArrayList<String> fileList = null;
		if (romPath == null) return fileList;

		fileList = new ArrayList<String>();
		fileList.add(getAutoSaveStatePathInternal(romPath, redirectDir));
		fileList.add(getAutoSaveBitmapPathInternal(romPath, redirectDir));
		fileList.add(getCheatFilePathInternal(romPath, redirectDir));
		fileList.add(getSaveFilePathInternal(romPath, redirectDir));
		fileList.add(getRtcFilePathInternal(romPath, redirectDir));
		for (int i = 0; i < 10; i++) {
			fileList.add(getSaveStatePathInternal(romPath, i, redirectDir));
			fileList.add(getSaveStateBitmapPathInternal(romPath, i, redirectDir));
		}

		if (fileList.size() == 0) fileList = null;
		return fileList;
	}

	public static String getAutoSaveBitmapPath(String romPath) {
		return getAutoSaveBitmapPathInternal(romPath, mRedirectDir);
	}

	private static String getAutoSaveBitmapPathInternal(String romPath, boolean redirectDir) {
		if (romPath == null) return null;

		String romSaveBasePath = getROMSaveBasePath(romPath, DIR_AUTO_STATE, redirectDir);
		if (romSaveBasePath == null) return null;

		return romSaveBasePath + ".jsa";
	}

	public static ArrayList<String> getAutoSaveStateFileList(String romPath) {
		ArrayList<String> fileList = new ArrayList<String>();
		fileList.add(getAutoSaveStatePath(romPath));
		fileList.add(getAutoSaveBitmapPath(romPath));
		fileList.add(getSaveFilePath(romPath));
		fileList.add(getRtcFilePath(romPath));
		return fileList;
	}

	public static String getAutoSaveStatePath(String romPath) {
		return getAutoSaveStatePathInternal(romPath, mRedirectDir);
	}

	private static String getAutoSaveStatePathInternal(String romPath, boolean redirectDir) {
		if (romPath == null) return null;

		String romSaveBasePath = getROMSaveBasePath(romPath, DIR_AUTO_STATE, redirectDir);
		if (romSaveBasePath == null) return null;

		return romSaveBasePath + ".jga";
	}

	public static String getCheatFilePath(String romPath) {
		return getCheatFilePathInternal(romPath, mRedirectDir);
	}

	private static String getCheatFilePathInternal(String romPath, boolean redirectDir) {
		if (romPath == null) return null;

		String romSaveBasePath = getROMSaveBasePath(romPath, DIR_CHEAT, redirectDir);
		if (romSaveBasePath == null) return null;

		return romSaveBasePath + ".cht";
	}

	/**
	 * Null when redirection is off, since saves then sit beside the ROM's base path.
	 */
	public static String getCurrentSaveDir() {
		if (!mRedirectDir) return null;

		return mSaveDir;
	}

	/**
	 * An unknown type yields null, which makes redirectDir, and every getter that uses it, return
	 * null.
	 */
	public static String getDir(int type) {
		String ret = null;
		switch (type) {
		case DIR_SAVE:
			ret = mSaveDir;
			break;
		case DIR_STATE:
			ret = mStateDir;
			break;
		case DIR_CHEAT:
			ret = mCheatDir;
			break;
		case DIR_AUTO_STATE:
			ret = mAutoStateDir;
			break;
		}
		return ret;
	}

	/**
	 * Takes the text after the last '/', e.g. "/a/b/game" gives "game"; a path with no '/' is
	 * returned as is.
	 */
	private static String getName(String path) {
		String name = null;
		int i = path.lastIndexOf('/');
		if (i != -1) {
			name = path.substring(i + 1, path.length());
		} else {
			name = path;
		}
		return name;
	}

	public static String getPrevAutoSaveBitmapPath(String romPath) {
		// Index 1 of the list built below is the image path.
		return getPrevAutoSaveStateFileList(romPath).get(1);
	}

	/**
	 * Same four files as getAutoSaveStateFileList, in the same order, each with "0" appended.
	 */
	public static ArrayList<String> getPrevAutoSaveStateFileList(String romPath) {
		ArrayList<String> fileList = new ArrayList<String>();
		fileList.add(getAutoSaveStatePath(romPath) + "0");
		fileList.add(getAutoSaveBitmapPath(romPath) + "0");
		fileList.add(getSaveFilePath(romPath) + "0");
		fileList.add(getRtcFilePath(romPath) + "0");
		return fileList;
	}

	public static String getPrevAutoSaveStatePath(String romPath) {
		// Index 0 of the list built above is the state path.
		return getPrevAutoSaveStateFileList(romPath).get(0);
	}

	private static String
	getROMSaveBasePath(String romPath, int type, boolean redirectDir)
	{
		// Redirection replaces everything but the last path segment; e.g. a base ending in "/game"
		// with DIR_STATE becomes mStateDir + "game", and slot 3 then gives that plus ".jg3".
		String path = EmuEngine.getROMSaveBasePath(romPath);
		if (redirectDir) path = redirectDir(path, type);
		return path;
	}

	public static String getRtcFilePath(String romPath) {
		return getRtcFilePathInternal(romPath, mRedirectDir);
	}

	private static String getRtcFilePathInternal(String romPath, boolean redirectDir) {
		if (romPath == null) return null;

		String romSaveBasePath = getROMSaveBasePath(romPath, DIR_SAVE, redirectDir);
		if (romSaveBasePath == null) return null;

		return romSaveBasePath + ".rtc";
	}

	public static String getSaveFilePath(String romPath) {
		return getSaveFilePathInternal(romPath, mRedirectDir);
	}

	private static String getSaveFilePathInternal(String romPath, boolean redirectDir) {
		if (romPath == null) return null;

		String romSaveBasePath = getROMSaveBasePath(romPath, DIR_SAVE, redirectDir);
		if (romSaveBasePath == null) return null;

		return romSaveBasePath + ".sav";
	}

	public static String getSaveStateBitmapPath(String romPath, int slot) {
		return getSaveStateBitmapPathInternal(romPath, slot, mRedirectDir);
	}

	private static String
	getSaveStateBitmapPathInternal(String romPath, int slot, boolean redirectDir)
	{
		if (romPath == null) {
			return null;
		}

		String romSaveBasePath = getROMSaveBasePath(romPath, DIR_STATE, redirectDir);
		if (romSaveBasePath == null) return null;

		return romSaveBasePath + ".js" + slot;
	}

	public static String getSaveStatePath(String romPath, int slot) {
		return getSaveStatePathInternal(romPath, slot, mRedirectDir);
	}

	private static String
	getSaveStatePathInternal(String romPath, int slot, boolean redirectDir)
	{
		if (romPath == null) return null;

		String romSaveBasePath = getROMSaveBasePath(romPath, DIR_STATE, redirectDir);
		if (romSaveBasePath == null) return null;

		return romSaveBasePath + ".jg" + slot;
	}

	public static String getUndoSaveStateBitmapPath(Context context, String romPath) {
		// Undo files go in the app's cache directory, whatever the redirection flag says.
		String name = getName(EmuEngine.getROMSaveBasePath(romPath));
		return context.getCacheDir() + "/" + name + ".undo.jsa";
	}

	public static String getUndoSaveStatePath(Context context, String romPath) {
		String name = getName(EmuEngine.getROMSaveBasePath(romPath));
		return context.getCacheDir() + "/" + name + ".undo.jga";
	}

	public static void importSaveFile(String romPath) {
		// With redirection off, the source and destination paths would be the same, so there is
		// nothing to import.
		if (!mRedirectDir) return;

		// A save file beside the ROM is copied into the save folder when that has none yet.
		String[][] paths = {
			{ getSaveFilePathInternal(romPath, false), getSaveFilePathInternal(romPath, true) },
			{ getRtcFilePathInternal(romPath, false), getRtcFilePathInternal(romPath, true) } };
		// Runs for both the .sav and the .rtc file, and never overwrites a copy that already
		// exists in the redirected folder.
		for (String[] path : paths) {
			File src = new File(path[0]);
			File dst = new File(path[1]);
			if (src.exists() && !dst.exists()) DataImporter.copyFile(src, dst);
		}
	}

	/**
	 * Call this before the getters, so they use the stored choice rather than the default.
	 */
	public static void init(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		mRedirectDir = pref.getBoolean(PREF_REDIRECTDIR, true);
		if (mRedirectDir) makeDirs();
	}

	public static boolean isRedirectDir() {
		return mRedirectDir;
	}

	/**
	 * Creates the base folder with an empty ".nomedia" marker, which Android's media scanner uses
	 * to skip the folder, and then the four save folders; existing folders and an existing marker
	 * are left alone.
	 */
	public static void makeDirs() {
		String path = Environment.getExternalStorageDirectory() + "/Quillbyte/";
		if (path != null) {
			File dir = new File(path);
			if (!dir.exists()) dir.mkdirs();
			File nomediaFile = new File(path + ".nomedia");
			try {
				// An IOException while creating the marker is ignored, so folder creation below
				// still runs.
				nomediaFile.createNewFile();
			} catch (IOException ioe) {
			}
		}
		if (mSaveDir != null) {
			File saveDir = new File(mSaveDir);
			if (!saveDir.exists()) saveDir.mkdirs();
		}
		if (mStateDir != null) {
			File stateDir = new File(mStateDir);
			if (!stateDir.exists()) stateDir.mkdirs();
		}
		if (mCheatDir != null) {
			File cheatDir = new File(mCheatDir);
			if (!cheatDir.exists()) cheatDir.mkdirs();
		}
		if (mAutoStateDir != null) {
			File autoStateDir = new File(mAutoStateDir);
			if (!autoStateDir.exists()) autoStateDir.mkdirs();
		}
	}

	/**
	 * Returns null when path or the type's folder is null.
	 */
	private static String redirectDir(String path, int type) {
		if (path == null) return null;

		String redirectedDirPath = getDir(type);
		if (redirectedDirPath == null) return null;

		String name = getName(path);
		return redirectedDirPath + name;
	}

	/**
	 * Stores the choice and shows the notice dialog only the first time, while no value is stored;
	 * later calls change nothing.
	 */
	public static void setDefRedirectDir(Context context, boolean choose) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		if (!pref.contains(PREF_REDIRECTDIR)) {
			pref.edit().putBoolean(PREF_REDIRECTDIR, choose).commit();
			mRedirectDir = choose;
			SaveDataManageActivity.showKitkatUpdateNoticeDlg(context);
		}
	}

	/**
	 * Unlike init(), this does not create the folders when redirection is turned on.
	 */
	public static void setRedirectDir(Context context, boolean choose) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		pref.edit().putBoolean(PREF_REDIRECTDIR, choose).commit();
		mRedirectDir = choose;
	}
}
